#!/usr/bin/env python3
"""Build step (generate-sources): Android resources with Debian's aapt 1, R classes, Robolectric's config.

Usage (from Maven): python3 build-resources.py <android-all jar>
1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: classes.jar and libs/*.jar into
   target/classes (so javac, kotlinc and surefire see them), res into target/aar/<name>/res, mended for aapt 1.
2. Makes a stub framework apk holding the public resources of android-all 15 that framework-res 29 lacks.
3. Runs aapt on src/main/res (+ assets) and the libraries' res: target/resources.ap_ and R.txt.
4. Writes R.java for com.fenvalix.ddc (every symbol) and for each library package (its own symbols).
5. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, 'target')
APP_PACKAGE = 'com.fenvalix.ddc'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = sys.argv[1]
M2 = os.path.dirname(os.path.dirname(os.path.dirname(os.path.dirname(os.path.dirname(ANDROID_ALL)))))
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    out = '\n'.join(l for l in (r.stdout + r.stderr).splitlines() if 'entry count inconsistent' not in l and 'beyond type entryCount' not in l)
    if r.returncode != 0:
        sys.exit('failed: ' + ' '.join(cmd[:3]) + '\n' + out[-20000:])
    return r.stdout


def pom_deps():
    """(group, artifact, version) of each dependency in pom.xml, in order."""
    text = open(os.path.join(BASE, 'pom.xml')).read()
    return re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*<version>([^<]+)</version>', text)


def consumers_first(aars):
    """Orders the AAR names so that each library comes before those it depends on (its res overrides theirs)."""
    known = {a: (g, a, v) for g, a, v in pom_deps()}
    deps = {}
    for name in aars:
        art = next((a for a in known if name.startswith(a + '-' + known[a][2])), None)
        deps[name] = set()
        if art is None:
            continue
        g, a, v = known[art]
        pom = os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')
        if os.path.exists(pom):
            for da in re.findall(r'<artifactId>([^<]+)</artifactId>', open(pom).read()):
                if da in known and da != a:
                    deps[name].add(f'{da}-{known[da][2]}')
    order, seen = [], set()

    def visit(n):  # post-order: dependencies first, reversed below
        if n in seen:
            return
        seen.add(n)
        for d in sorted(deps.get(n, ())):
            if d in deps:
                visit(d)
        order.append(n)
    for n in sorted(aars):
        visit(n)
    return list(reversed(order))


def unpack_aars():
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    names = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        names.append(name)
        out = os.path.join(TARGET, 'aar', name)
        if os.path.exists(out) and os.path.getmtime(out) >= os.path.getmtime(aar):
            continue
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/MANIFEST')])
        if os.path.isdir(os.path.join(out, 'res')):
            mend_res(os.path.join(out, 'res'))
    return names


def mend_res(res):
    """The mechanical fixes aapt 1 needs for today's library resources."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id\s+name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
        new = re.sub(r'<id\s+name=("[^"]*")\s*>\s*</id>', r'<item type="id" name=\1/>', new)
        new = re.sub(r'<dimen\s+name=("[^"]*")>([^<]*%)</dimen>', r'<item type="dimen" name=\1>\2</item>', new)
        new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', mend_styleable, new, flags=re.S)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def mend_styleable(m):
    seen = set()

    def attr(a):
        name = a.group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            return re.sub(r'\s+format="[^"]*"', '', a.group(0))
        return a.group(0)
    return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, m.group(0), flags=re.S)


def inline_macros(dirs):
    macros = {}
    for res in dirs:
        for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
            for name, value in re.findall(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', open(path, encoding='utf-8').read()):
                macros[name] = value.strip()
    if not macros:
        return
    for res in dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            text = open(path, encoding='utf-8').read()
            if '@macro/' not in text and '<macro' not in text:
                continue
            new = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', '', text)
            for _ in range(5):
                new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
            open(path, 'w', encoding='utf-8').write(new)


def declare_ids(dirs, out):
    ids = set()
    for res in dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(path, encoding='utf-8').read()))
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    with open(os.path.join(out, 'values', 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')


STUB_TYPES = ['attr', 'color', 'dimen', 'string', 'integer', 'bool', 'id', 'drawable']


def stub_framework():
    """A framework apk with the public resources of android-all 15 that framework-res 29 lacks, at their ids."""
    out = os.path.join(TARGET, 'framework-stub')
    apk = os.path.join(out, 'stub.apk')
    if os.path.exists(apk):
        return apk
    have = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+): flags=0x4', run(['aapt', 'dump', 'resources', FRAMEWORK])))
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(os.path.join(out, 'res', 'values'))
    public, values = [], []
    for t in STUB_TYPES:
        text = run(['javap', '-constants', '-cp', ANDROID_ALL, f'android.R${t}'])
        for name, num in re.findall(r'public static final int (\w+) = (-?\d+);', text):
            if f'{t}/{name}' in have:
                continue
            public.append(f'<public type="{t}" name="{name}" id="0x{int(num) & 0xffffffff:08x}"/>')
            values.append({
                'attr': f'<attr name="{name}" format="reference|color|boolean|dimension|float|integer|string|fraction"/>',
                'color': f'<color name="{name}">#ff000000</color>',
                'dimen': f'<dimen name="{name}">0dp</dimen>',
                'string': f'<string name="{name}">{name}</string>',
                'integer': f'<integer name="{name}">0</integer>',
                'bool': f'<bool name="{name}">false</bool>',
                'id': f'<item type="id" name="{name}"/>',
                'drawable': f'<drawable name="{name}">#00000000</drawable>',
            }[t])
    with open(os.path.join(out, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(values + public) + '\n</resources>\n')
    with open(os.path.join(out, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(out, 'AndroidManifest.xml'), '-S', os.path.join(out, 'res'), '-F', apk])
    return apk


def read_rtxt(path):
    """[(java type, res type, name, value)] of an R.txt."""
    rows = []
    for line in open(path):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            rows.append(tuple(parts))
    return rows


def write_r(package, rows, root):
    types = {}
    for jtype, rtype, name, value in rows:
        types.setdefault(rtype, []).append((jtype, name, value))
    lines = [f'package {package};', '', 'public final class R {']
    for rtype in sorted(types):
        lines.append(f'    public static final class {rtype} {{')
        for jtype, name, value in types[rtype]:
            lines.append(f'        public static final {jtype} {name} = {value};')
        lines.append('    }')
    lines.append('}')
    d = os.path.join(root, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    names = unpack_aars()
    libs = [n for n in consumers_first(names) if os.path.isdir(os.path.join(TARGET, 'aar', n, 'res'))]
    lib_res = [os.path.join(TARGET, 'aar', n, 'res') for n in libs]
    app_res = os.path.join(BASE, 'src', 'main', 'res')
    inline_macros(lib_res)
    ids = os.path.join(TARGET, 'res-ids')
    declare_ids(lib_res + [app_res], ids)
    stub = stub_framework()
    rdir = os.path.join(TARGET, 'rtxt')
    os.makedirs(rdir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'),
           '-S', app_res, '-S', ids]
    for res in lib_res:
        cmd += ['-S', res]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', stub, '-I', FRAMEWORK, '-F', os.path.join(TARGET, 'resources.ap_'), '-J', rdir, '--output-text-symbols', rdir]
    run(cmd)
    rows = read_rtxt(os.path.join(rdir, 'R.txt'))
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    write_r(APP_PACKAGE, rows, gen)
    by_key = {(r[1], r[2]): r for r in rows}
    done = {APP_PACKAGE}
    for n in names:
        lib = os.path.join(TARGET, 'aar', n)
        rtxt, manifest = os.path.join(lib, 'R.txt'), os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(manifest):
            continue
        package = ET.parse(manifest).getroot().get('package')
        if not package or package in done:
            continue
        done.add(package)
        own = [by_key[(r[1], r[2])] for r in read_rtxt(rtxt) if (r[1], r[2]) in by_key]
        write_r(package, own, gen)
    conf = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.join(BASE, "src", "main", "AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.join(TARGET, "resources.ap_")}\n'
                f'android_custom_package={APP_PACKAGE}\n')


main()

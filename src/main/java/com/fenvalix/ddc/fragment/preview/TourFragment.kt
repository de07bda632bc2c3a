/*
 * Supplies the tour screens: the layout resource for the preview host and a list of eight
 * PreviewPage entries built from string, color, drawable and animation resources. getPages creates
 * every page in a fixed sequence, and some pages also get bullet points through addPoints and
 * Lottie file names through lottie or lottieBackground. Titles and bodies are resolved through the
 * passed context, but bullet strings use the fragment's own getString. The fragment must therefore
 * be attached when getPages runs.
 */
package com.fenvalix.ddc.fragment.preview

import android.content.Context
import com.fenvalix.ddc.R

class TourFragment : AbstractPreviewFragment() {

    override val layout: Int
        get() = R.layout.fragment_preview

    /**
     * Returns the pages in the order they are added. Nothing is cached, so each call resolves
     * every string again and allocates new pages.
     */
    override fun getPages(c: Context): List<PreviewPage> {
        val list = mutableListOf<PreviewPage>()
        // The first page pairs the long app name and the slogan with the ps_screen1, ps_screen2
        // and ps_screen4 strings as points. It passes -1 in the slot where most later pages pass
        // an animation resource, as the sixth page also does.
        list.add(
                PreviewPage(
                        resolveText(c, R.string.app_name_long),
                        resolveText(c, R.string.slogan),
                        R.color.tint, R.color.tint_dark,
                        R.drawable.t0, -1)
                        .addPoints(
                                getString(R.string.ps_screen1),
                                getString(R.string.ps_screen2),
                                getString(R.string.ps_screen4)
                        )
        )
        // The second page is the only one that sets both a foreground lottie file and a
        // lottieBackground file.
        list.add(
                PreviewPage(
                        resolveText(c, R.string.t1_title),
                        resolveText(c, R.string.t1),
                        R.color.sky, R.color.tint,
                        R.drawable.t1_bg, R.anim.scale_max).apply {
                    lottie = "anim_pair.json"
                    lottieBackground = "anim_sun.json"
                })
        list.add(
                PreviewPage(
                        resolveText(c, R.string.t2_title),
                        resolveText(c, R.string.t2), R.color.t2a, R.color.t1a,
                        R.drawable.t2, R.anim.shake).apply { lottieBackground = "anim_dots.json" }
        )
        list.add(
                PreviewPage(
                        resolveText(c, R.string.t3_title),
                        resolveText(c, R.string.t3), R.color.t1a, R.color.t3,
                        R.drawable.t3, R.anim.slide_up_slow).apply { lottieBackground = "anim_t3_bg.json" }
        )
        // Each point joins a challenge title to a formatted duration, for example the hour string
        // formatted with 2. The last point wraps two durations, built with 5 and 30, in
        // parentheses. The apply block runs on whatever addPoints returns.
        list.add(
                PreviewPage(
                        resolveText(c, R.string.start_today),
                        formatText(c, R.string.challenge_desc_long, ".."),
                        R.color.t1b , R.color.t1a,
                        R.drawable.t_detox , R.anim.float_away)
                        .addPoints(
                                getString(R.string.challenge_title_E) + " — " + getString(R.string.challenge_desc_hour, 2),
                                getString(R.string.challenge_title_M) +" — " + getString(R.string.challenge_desc_hour, 8),
                                getString(R.string.challenge_title_H) +" — " + getString(R.string.challenge_desc_day, 1),
                                getString(R.string.challenge_title_C) + " (" + getString(R.string.challenge_desc_minute, 5) + " — " + getString(R.string.challenge_desc_days, 30) + ")"
                        ).apply { lottieBackground = "anim_fish.json" }

        )
        list.add(
                PreviewPage(
                       resolveText(c, R.string.ps_screen2),
                        resolveText(c, R.string.ps_screen8_sub),
                        R.color.t1b, R.color.t1,
                        R.drawable.empty_ab, -1)
                        .addPoints(
                                getString(R.string.accessibility_service_desc),
                                getString(R.string.distraction_free_web_browser)
                        ).apply { lottie = "anim_work_life.json" }
        )
        // The body is the inapp_warning string formatted with the literal "~$2" as its only
        // argument.
        list.add(
                PreviewPage(
                        resolveText(c, R.string.ps_screen4),
                        formatText(c, R.string.inapp_warning, "~$2"),
                        R.color.t3, R.color.t7,
                        R.drawable.t6, R.anim.slide_up_slow)
                        .addPoints(
                                getString(R.string.emergency_reminder),
                                getString(R.string.settings_mentor_summary)
                        ).apply { lottieBackground = "anim_coin.json" }
        )
        // The last page gets no points and no Lottie file.
        list.add(
                PreviewPage(resolveText(c, R.string.t5_title), resolveText(c, R.string.t5),
                        R.color.t1a, R.color.t1, R.drawable.t_zombie, R.anim.unfade_slow)
        )
        return list
    }

    private fun resolveText(context: Context, resource: Int): String {
        return context.getString(resource)
    }

    /**
     * The spread operator passes each vararg element as its own format argument. Without it, the
     * whole array would reach getString as a single argument.
     */
    private fun formatText(context: Context, resource: Int, vararg args: Any): String {
        return context.getString(resource, *args)
    }

}

package com.fenvalix.ddc.integration.taskerplugin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.integration.taskerplugin.DdcAction;
import com.fenvalix.ddc.integration.taskerplugin.bundle.BundleScrubber;
import com.fenvalix.ddc.integration.taskerplugin.bundle.PluginBundleManager;

import java.util.NoSuchElementException;

/**
 * Simple UI for editing the action.
 */
public final class EditActionActivity extends AbstractPluginActivity {
    
	private ListView mList = null;
	
	/**
	 * Search the array for a specific value and return the position in the array for that value
	 * @param context application context
	 * @param id id of the array
	 * @param value value to search for
	 * @return position
	 */
	static int getPositionForIdInArray(final Context context, final int id, final int value) {
	    
		// Linear scan over the typed array; it is recycled in finally on every exit, including the
		// early return.
		TypedArray array = null;
		try {
			array = context.getResources().obtainTypedArray(id);
			for (int w = 0; w < array.length(); w++) {
				if (array.getResourceId(w, 0) == value) {
			    	return w;
			    }
			}
	    }
		finally {
			if (array != null) {
				array.recycle();
			}
	    }
		
		// Reached only when no entry holds the given resource id.
		throw new NoSuchElementException();
    }
	
	/**
     * Load a typed array and return the resource id at the position of value
     * @param context application context
     * @param id id of the array
     * @param value position of item wanted
     * @return the resource id at position
     */
    static int getResourceIdForPositionInArray(final Context context, final int id, final int value) {
        
        TypedArray array = null;
        try {
            array = context.getResources().obtainTypedArray(id);
            
            // 0 is the fallback for an entry that is not a resource, and it is reported as out of
            // bounds rather than returned.
            final int stringResourceId = array.getResourceId(value, 0);
            if (0 == stringResourceId) {
                throw new IndexOutOfBoundsException();
            }
            
            return stringResourceId;
        }
        finally {
            if (array != null) {
                array.recycle();
            }
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent and the host's bundle are both scrubbed before any extra is read from them.
        BundleScrubber.scrub(getIntent());
        
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);
        
		this.setContentView(R.layout.tasker_plugin_main);
		mList = this.findViewById(android.R.id.list);
	
		mList.setAdapter(new ArrayAdapter<String>(this,
			 android.R.layout.simple_list_item_single_choice,
			 android.R.id.text1,
			 DdcAction.getLabels(this)));
		
		
	
		// Only on first creation; after recreation the list keeps its own checked row, and the
		// stored bundle must not overwrite it.
		if (null == savedInstanceState &&
				PluginBundleManager.isBundleValid(localeBundle)) {
			String event = localeBundle.getString("com.fenvalix.ddc.taskerplugin.extra.EVENT");
			DdcAction action = DdcAction.findByAction(event);
			// An unrecognised stored value leaves no row checked.
			if (action != null) {
				int pos = action.getPosition();		
                mList.setItemChecked(pos, true);
			}
		}
	}
    
    @Override
    public void finish() {
        
        // Canceled, or no row checked: close the activity.
        if (isCanceled() || -1 == mList.getCheckedItemPosition()) {
            super.finish();
            return;
        }
		
        
        if(mList.getCheckedItemPosition() >= 0) {
			// The checked position indexes values() directly, so getLabels must list the entries
			// in the same order.
			DdcAction action = DdcAction.values()[mList.getCheckedItemPosition()];
            final Intent returnIntent = new Intent();
    		
    		/*
    		 * Bundle handed back to the host app, carrying the selected action.
    		 */
    		final Bundle extraBundle = PluginBundleManager.generateBundle(getApplicationContext(), action.getAction());
    		
    		returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", extraBundle);
    		
    		/*
    		 * Blurb shown by the host app to describe the selected action.
    		 */
    		final String blurb = action.getLabel(this);
    		

    		returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",blurb);
    		
    		// The bundle and the blurb are returned together as an OK result.
    		setResult(RESULT_OK, returnIntent);
    		super.finish();
        }
    }
}

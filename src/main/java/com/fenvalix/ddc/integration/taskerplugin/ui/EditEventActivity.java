package com.fenvalix.ddc.integration.taskerplugin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.integration.taskerplugin.DdcEvent;
import com.fenvalix.ddc.integration.taskerplugin.bundle.BundleScrubber;
import com.fenvalix.ddc.integration.taskerplugin.bundle.PluginBundleManager;

import java.util.NoSuchElementException;

/**
 * Simple UI for editing the event type.
 */
public final class EditEventActivity extends AbstractPluginActivity {
    
	private ListView mList = null;
	
	/**
	 * Search the array for a specific value and return the position in the array for that value
	 * @param context application context
	 * @param id id of the array
	 * @param value value to search for
	 * @return position
	 */
	static int getPositionForIdInArray(final Context context, final int id, final int value) {
	    
		// Same lookup as in the action editor. The array is recycled in finally whether the scan
		// returns or falls through.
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
		
		// No entry of the array matches the given resource id.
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
            
            // An entry that is not a resource yields 0, which is rejected as out of bounds.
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
        // Scrub the intent, then the host's bundle, before either is read.
        BundleScrubber.scrub(getIntent());
        
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);
        
		this.setContentView(R.layout.tasker_plugin_main);
		mList = this.findViewById(android.R.id.list);
	
		mList.setAdapter(new ArrayAdapter<String>(this,
			 android.R.layout.simple_list_item_single_choice,
			 android.R.id.text1,
			 DdcEvent.getLabels(this)));
		
		
	
		// Restore the stored event only on first creation, so a checked row restored after
		// recreation is kept.
		if (null == savedInstanceState &&
				PluginBundleManager.isBundleValid(localeBundle)) {
			String action = localeBundle.getString("com.fenvalix.ddc.taskerplugin.extra.EVENT");
			// The event found here supplies the row to check, by its position.
			DdcEvent event = DdcEvent.findByAction(action);
			int pos = event.getPosition();		
			mList.setItemChecked(pos, true);
		}
	}
    
    @Override
    public void finish() {
        
        // Canceled, or nothing checked: close the activity.
        if (isCanceled() || -1 == mList.getCheckedItemPosition()) {
            super.finish();
            return;
        }
		
        
        if(mList.getCheckedItemPosition() >= 0) {
			// The list position maps straight onto values(), so the labels handed to the adapter
			// must follow declaration order.
			DdcEvent event = DdcEvent.values()[mList.getCheckedItemPosition()];
            final Intent returnIntent = new Intent();
    		
    		/*
    		 * Bundle handed back to the host app, carrying the selected event.
    		 */
    		final Bundle extraBundle = PluginBundleManager.generateBundle(getApplicationContext(), event.getAction());
    		
    		returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", extraBundle);
    		
    		/*
    		 * Blurb shown by the host app to describe the selected event.
    		 */
    		final String blurb = event.getLabel(this);
    		

    		returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",blurb);
    		
    		// OK result carrying the event bundle and the blurb.
    		setResult(RESULT_OK, returnIntent);
    		super.finish();
        }
    }
}

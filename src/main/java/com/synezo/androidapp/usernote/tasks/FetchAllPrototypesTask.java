/*
 * Fetches the list of prototypes the user can access and brings the local prototype table in line
 * with it. As an AbstractAutoLoginTask it supplies an action path without URL parameters and turns
 * the response stream handed to processInputStream into a task result. updateDB compares the
 * parsed IDs with the stored ones. Unknown IDs are inserted with pendingupdate 1. Known IDs are
 * rewritten and flagged again when the server's update date is later than the stored date. Stored
 * IDs missing from the list are deleted together with their files.
 */
package com.synezo.androidapp.usernote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.PrototypesListXMLParser;
import com.synezo.androidapp.usernote.tasks.listeners.AutoLoginTaskListener;
import com.synezo.androidapp.utils.FileUtils;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAllPrototypesTask extends AbstractAutoLoginTask<Void, Void>{

	private static final String FETCH_URL = "api/fetchAllPrototypes.action";

	public FetchAllPrototypesTask(Context context, AutoLoginTaskListener listener) {
		super(context, listener);
	}

	@Override
	protected String getActionURL(Void... params) {
		return FETCH_URL;
	}

	@Override
	protected boolean hasURLParameters() {
		return false;
	}

	@Override
	protected TaskResult processInputStream(InputStream result) {
		PrototypesListXMLParser xmlParser = new PrototypesListXMLParser(getContext());
		List<PrototypesListXMLParser.Prototype> prototypes = xmlParser.parsePrototypes(result);
		TaskResult res = TaskResult.FAIL;
		// A null list counts as a parse failure and leaves the database untouched; an empty list
		// is still applied and removes every stored prototype.
		if(prototypes != null) {
			updateDB(prototypes);
			res = TaskResult.OK;
		}
		return res;
	}

	private void updateDB(List<PrototypesListXMLParser.Prototype> newPrototypes) {
		List<Long> currentPrototypesIDS = QueryDBManager.getPrototypesIDs(getContext().getContentResolver());
		List<Long> newPrototypesIDs = new ArrayList<Long>();
		
		for(int i=0; i<newPrototypes.size(); i++){
			PrototypesListXMLParser.Prototype prototype = newPrototypes.get(i);
			long prototypeID = prototype.id;
			
			//Add the new ID to the list of new Prototypes IDs.
			newPrototypesIDs.add(prototypeID);
			
			// The long ID is boxed for this lookup, so the match relies on Long equality with the
			// stored IDs.
			if (!currentPrototypesIDS.contains(prototypeID)) {
				//Insert the new prototype and set pending update to true.
				insertNewPrototype(prototype);
			} else {
				//Update the existing prototype.
				updatePrototype(prototype);
			}
		}
		
		//In case that we have lost access to some prototypes, we need to remove them.
		for(long prototypeID: currentPrototypesIDS){
			if (!newPrototypesIDs.contains(prototypeID)){
				removePrototype(prototypeID);
			}
		}
	}

	private void insertNewPrototype(PrototypesListXMLParser.Prototype prototype) {
		ContentValues values = getPrototypeContentValue(prototype);
		values.put("pendingupdate", 1);
		getContext().getContentResolver().insert(JIMContentProvider.PROTOTYPE_CONTENT_URI, values);
	}

	private void updatePrototype(PrototypesListXMLParser.Prototype prototype) {
		Uri uri = Uri.parse(JIMContentProvider.PROTOTYPE_CONTENT_URI + "/" + prototype.id);
		ContentValues values = getPrototypeContentValue(prototype);

		// The stored date has to be read before the update below overwrites lastupdate, or the
		// comparison would see the new date on both sides.
		if(isPrototypeRepublished(prototype.id, getDate(prototype.updateDate))) {
			values.put("pendingupdate", 1);
		}

		getContext().getContentResolver().update(uri, values, null, null);
	}
	
	private void removePrototype(long prototypeID) {
		Uri uri = Uri.parse(JIMContentProvider.PROTOTYPE_CONTENT_URI + "/" + prototypeID);
		getContext().getContentResolver().delete(uri, null, null);
		// Both the provider row and the files stored under this ID are removed.
		FileUtils.deletePrototypeContents(this.getContext(), prototypeID);
	}
	
	private boolean isPrototypeRepublished(long prototypeID, long newUpdateDate) {
		long currentUpdateDate = QueryDBManager.getUpdateDate(getContext().getContentResolver(), prototypeID);
		return newUpdateDate > currentUpdateDate;
	}

	private ContentValues getPrototypeContentValue(PrototypesListXMLParser.Prototype prototype){
		ContentValues values = new ContentValues();
		long date = getDate(prototype.updateDate);
		String iconFilename = prototype.imageFilename;
		values.put("_id", prototype.id);
		values.put("name", prototype.name);
		values.put("lastupdate", date);
		values.put("iconfilename", iconFilename);
		values.put("size", prototype.size);
		return values;
	}

	private long getDate(String textDate) {
		// Unparseable text yields the current time, which in updatePrototype is usually later than
		// the stored date and so marks the prototype pending.
		long date = System.currentTimeMillis();
		// The pattern expects a literal T and millisecond precision; the text is read in the
		// device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		try {
			date = df.parse(textDate).getTime();
		} catch (ParseException pe) {}
		return date;
	}
}

/*
 * Handles snapshots keyed by 36-character ids. matchesState drops records that infoStore says are
 * not newer than the snapshot's timestamp. Otherwise it writes the record through
 * InfoUpdateOperation, with info_icon set to an existing local file name or to "". When the icon
 * file is missing, a file is created and the download is posted to a handler thread. On success a
 * second update sets info_icon to the file name. On failure or cancel, the file and the id's
 * infoStore entry are removed. matchesOrder skips the timestamp check and passes null values.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

// Applies remote store info records locally and downloads their icons.
// A download that fails or is canceled leaves its file behind, so it is deleted here.
class IconSyncHandler extends ItemChildListener {
	/**
	 * Per-id timestamps for the "info" table, used by matchesState to skip records that were
	 * already applied.
	 */
	final TimestampStore infoStore;

	IconSyncHandler(DatabaseSession session) {
		super(session);
		infoStore = new TimestampStore("info", session, "[UUID]", null);
	}

	/**
	 * Runs after the download finishes, which is later than the first update in matchesState that
	 * stored "" for info_icon.
	 */
	private void onUploadSuccess(
			String iconName,
			String storeId,
			FileDownloadTask.TaskSnapshot snapshot) {
		ContentValues values = new ContentValues();
		values.put("info_icon", iconName);
		new InfoUpdateOperation(session, storeId, values);
	}

	private void onUploadFailure(
			String storeId,
			File iconFile,
			Exception exception) {
		deleteIconAndRecord(storeId, iconFile);
	}

	private void onUploadCanceled(
			String storeId,
			File iconFile) {
		deleteIconAndRecord(storeId, iconFile);
	}

	private void deleteIconAndRecord(String id, File file) {
		file.delete();
		infoStore.remove(session.context, id);
	}

	private void uploadIcon(
			ShopImageStore iconFile,
			DataSnapshot snapshot,
			String storeId) {
		// The icon is not stored locally yet so it is downloaded into a new file
		File file = iconFile.getFile();
		if (file != null) {
			try {
				// The IOException is swallowed on purpose, because the exists() and canWrite()
				// test below decides whether the download starts.
				file.createNewFile();
			} catch (IOException e) {
				// Checked below through exists() and canWrite()
			}
			if (file.exists() && file.canWrite()) {
				// Throws NullPointerException if the contents child holds no value. matchesState
				// only checks that the child exists.
				String contents = (String) Objects.requireNonNull(
						snapshot.child(ShopSyncer.infoIconContents).getValue());
				String fileName = iconFile.getFileName();
				FirebaseStorage.getInstance().getReference(contents).getFile(file)
				.addOnSuccessListener(result -> onUploadSuccess(fileName, storeId, result))
				.addOnFailureListener(exception -> onUploadFailure(storeId, file, exception))
				.addOnCanceledListener(() -> onUploadCanceled(storeId, file));
			}
		}
	}

	// Handled the same way as matchesState
	@Override
	public boolean matchesName(DataSnapshot snapshot, String name) {
		return matchesState(snapshot, name);
	}

	@Override
	public boolean matchesState(DataSnapshot snapshot, String ignore) {
		String storeId = snapshot.getKey();
		// Keys that are null or not exactly 36 characters are reported as not handled, and nothing
		// is written.
		if (storeId == null || storeId.length() != 36)
			return false;

		if (!infoStore.isNewer(session.context, storeId, getTimestamp(snapshot)))
			return false;

		String iconName = null;
		String fileName;
		if (snapshot.hasChild("info_icon")
				&& snapshot.hasChild(ShopSyncer.infoIconContents)) {
			fileName = snapshot.child("info_icon")
				.getValue().toString();
			ShopImageStore iconFile = new ShopImageStore(session.context);
			if (iconFile.setFromPath(fileName)) {
			// The icon already exists so a file does not need to be downloaded
				iconName = iconFile.getFileName();
			} else if (iconFile.createFileNamed(fileName)) {
				// If createFileNamed fails, no download is started and info_icon stays "".
				HandlerThreads.post2("deficiency terminal copper",
						() -> uploadIcon(iconFile, snapshot, storeId));
			}
		}

		// toContentValues may give null. An empty set is used instead so that info_icon is still
		// written.
		ContentValues values = toContentValues(snapshot);
		if (values == null)
			values = new ContentValues();
		values.put("info_icon",
				(iconName == null) ? "" : iconName);
		new InfoUpdateOperation(session, storeId, values);
		return true;
	}

	@Override
	public boolean matchesOrder(DataSnapshot snapshot) {
		String storeId = snapshot.getKey();
		// Same key-length check as matchesState, but with no timestamp comparison.
		if (storeId == null || storeId.length() != 36)
			return false;
		new InfoUpdateOperation(session, storeId, null);
		return true;
	}
}

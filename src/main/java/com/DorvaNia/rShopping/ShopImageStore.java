/*
 * Keeps track of one image file for an info record, together with a static list of storage
 * directories that every instance shares and that the first constructor call builds. An image can
 * arrive in several ways: a camera capture (startCamera, then onCameraResult), a gallery pick
 * (startGallery, then onPickResult), a URI import or a stored path. Where it can, each route
 * reuses a stored file that has the same name or the same content. The changed flag records that
 * the chosen file differs from what was last saved. saveToDatabase writes the file name and text
 * and clears that flag, while saveState and the Bundle constructor carry the file, the camera file
 * and the flag across activity recreation. Thumbnails, bounds and rotation all read the EXIF
 * orientation tag, and fixOrientation advances that tag by a quarter turn.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

// Manages the photo file of an info record in the app's storage directories.

class ShopImageStore {

    /**
     * Lets the caller decide how an intent is started; startCamera and startGallery pass their
     * intents to it instead of starting activities themselves.
     */
    interface ActivityLauncher {                                // Launches an intent.
        void launch( Intent intent );
    }

    /// Collects the storage directories once.

    ShopImageStore( Context context ) {
        // The directory list is static, so only the first instance scans; later constructions
        // reuse it, even when given another context.
        if ( storageDirs == null ) {
            File[] appDirs = ContextCompat.getExternalFilesDirs( context, null );
            // The capacity covers each app directory plus its rShopping subdirectory, with one
            // spare.
            ArrayList<File> sDirs = new ArrayList<>( 2 * appDirs.length + 1 );
            for ( File d_dir : appDirs ) {
                if ( d_dir != null ) sDirs.add( d_dir );
            }
            // The first primaryDirCount entries are the app directories themselves, and
            // isNotAppDir and newImageFile rely on that ordering; the rShopping subdirectories are
            // appended after them.
            primaryDirCount = sDirs.size();
            for ( File d_dir : appDirs ) {
                if ( d_dir != null ) {
                    // A subdirectory is added only when it passes the access check, so the list
                    // can hold fewer than twice the app directory count.
                    File rsDir = new File( d_dir.getAbsolutePath().concat( File.separator ).concat( "rShopping" ) );
                    if ( FileAccessChecker.canAccessFile( rsDir, false, true ) ) sDirs.add( rsDir );
                }
            }
            storageDirs = sDirs.toArray( new File[ 0 ] );
        }
    }

    ShopImageStore( Context context, File path ) {
        this( context );
        file = path;
    }

    /// Restores from saved state.

    ShopImageStore( Context context, Bundle savedInstanceState ) {
        this( context );
        if ( savedInstanceState == null ) return;
        changed = savedInstanceState.getBoolean( "RSISS_CHANGED" );
        String path = savedInstanceState.getString( "RSISS_FILE" );
        // Empty strings are treated like absent keys, which leaves file and cameraFile null.
        if ( path != null && path.length() > 0 ) file = new File( path );
        path = savedInstanceState.getString( "RSISS_CAMERA_FILE" );
        if ( path != null && path.length() > 0 ) cameraFile = new File( path );
    }

    /// Uses the icon path of an info record.

    ShopImageStore( Context context, ItemInfoRecord itemInfo ) {
        this( context );
        if ( itemInfo == null ) return;
        String iconPath = itemInfo.getIconPath();
        // A null icon path leaves file null.
        if ( iconPath != null ) setFromPath( iconPath );
    }

    //// Static.

    private static File[] storageDirs;
    /**
     * This is the cursor projection for onPickResult, which reads the display name at index 1.
     */
    private static final String[] fileColumns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
    /**
     * Holds -1 until the first constructor runs; after that it is the number of app directories at
     * the front of storageDirs.
     */
    private static int primaryDirCount = -1;

    /** Find file given path. */

    private File findExistingFile( String path ) {
        // Only the last path element is matched, so a path recorded elsewhere can still resolve.
        // For example, /old/place/a.jpeg finds a.jpeg in the first storage directory, in list
        // order, where that file is accessible.
        if ( path == null || path.length() <= 0 ) return null;
        String fileName = new File( path ).getName();
        for ( File dir : storageDirs ) {
            File f_file = new File( dir.getAbsolutePath().concat( File.separator ).concat( fileName ) );
            if ( FileAccessChecker.canAccessFile( f_file, false, false ) ) return f_file;
        }
        return null;
    }

    /** Check if dir is not one of the primary app storage dirs. */

    private boolean isNotAppDir( File dir ) {
        // Canonical paths are compared, so different forms of the same directory count as equal;
        // an IOException for one entry only skips that comparison.
        for ( int i = 0; i < primaryDirCount; ++i ) try {
            if ( dir.getCanonicalPath().equals( storageDirs[ i ].getCanonicalPath() ) ) return false;
        } catch ( IOException ignored ) {
        }
        return true;
    }

    /** Determine file orientation. */

    private int getOrientationOf( ExifInterface file ) {
        try {
            return file.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
        } catch ( Exception ignored ) {
        }
        // This is reached when reading the tag throws; getRotationOf maps 0 to 0 degrees.
        return 0;
    }

    /** Determine rotation degrees from orientation. */

    private int getRotationOf( int orientationCode ) {
        // Flipped, transposed, normal and undefined codes all give 0 degrees.
        switch ( orientationCode ) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** New image file path in an app storage directory, null if not available. */

    private File newImageFile( String usePath, File miss ) {
        String name;
        // Without a path, the name is the current millisecond time plus a .jpeg suffix; with a
        // path, only its last element is kept.
        if ( usePath == null )
            name = Long.toString( System.currentTimeMillis() ).concat( ".jpeg" );
        else name = new File( usePath ).getName();
        for ( File dir : storageDirs ) {
            // New files go only into primary app directories, never into the rShopping
            // subdirectories.
            if ( isNotAppDir( dir ) ) continue;
            // miss excludes the directory that holds an earlier rejected attempt, which lets
            // startCamera retry elsewhere; the test is a prefix match on the path string.
            if ( miss != null && miss.getPath().startsWith( dir.getPath() ) ) continue;
            // The first directory that passes the access check wins; if none passes, null is
            // returned and callers abandon the operation.
            if ( FileAccessChecker.canAccessFile( dir, true, true ) ) {
                return new File( dir.getAbsolutePath().concat( File.separator ).concat( name ) );
            }
        }
        return null;
    }

    //// Instance.

    /** Current image file. */

    private File file;
    private boolean changed;

    /** Point at a new image file path with the given name, false if no storage is available. */

    boolean createFileNamed( String requestedName ) {
        // On failure the current file is replaced by null rather than kept.
        file = newImageFile( requestedName, null );
        return file != null;
    }

    /** Check if the image is turned a quarter. */

    boolean needsRotation() {
        int orientation = getRotationDegrees();
        // True only for 90 and 270 degrees, the cases where width and height trade places.
        return orientation != 0 && orientation != 180;
    }

    /** Get rotation degrees, 0 if the file can't be read. */

    int getRotationDegrees() {
        int degrees = 0;
        try {
            ExifInterface fileInfo = new ExifInterface( file.getAbsolutePath() );
            degrees = getRotationOf( getOrientationOf( fileInfo ) );
        } catch ( IOException ignored ) {
        }
        return degrees;
    }

    /** List storage dirs. */

    File[] listDirs( boolean includePrimary ) {
        ArrayList<File> dirList = new ArrayList<>( storageDirs.length );
        for ( File dir : storageDirs ) {
            // With includePrimary false only the primary app directories are kept; with true every
            // storage directory is returned.
            if ( !includePrimary && isNotAppDir( dir ) ) continue;
            dirList.add( dir );
        }
        return dirList.toArray( new File[ 0 ] );
    }

    /** Generate thumbnail bitmap from device storage, null if image file unreadable. */

    Bitmap createThumbnail( int dim, int layoutDim ) {
        Bitmap image = null;
        if ( file != null ) try {
            // From Android Q the platform helper loads and scales the file in one call. Before Q,
            // the full bitmap is decoded, cropped to dim by layoutDim and then rotated here by
            // hand.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                Size size = new Size( dim, layoutDim );
                image = ThumbnailUtils.createImageThumbnail( file, size, null );
            } else {
                image = ThumbnailUtils.extractThumbnail( BitmapFactory.decodeFile( file.getPath() ),
                        dim, layoutDim );
                ExifInterface fileInfo = new ExifInterface( file.getAbsolutePath() );
                int orientation = getOrientationOf( fileInfo );
                // Any code other than normal or undefined rebuilds the bitmap; flip codes also
                // land here, but getRotationOf gives them 0 degrees.
                if ( orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED ) {
                    Matrix rotate = new Matrix();
                    rotate.postRotate( getRotationOf( orientation ) );
                    image = Bitmap.createBitmap( image, 0, 0, image.getWidth(), image.getHeight(), rotate, true );
                }
            }
        } catch ( IOException ignored ) {
        }
        return image;
    }

    /** Generate thumbnail of the given file. */

    Bitmap thumbnailOf( File pathname, int dim, int layoutDim ) {
        // Replaces the current file as a side effect, so later calls on this store use pathname.
        file = pathname;
        return createThumbnail( dim, layoutDim );
    }

    /** Generate thumbnail to fill size of image view box. */

    void loadInto( ImageView mImageView ) {
        if ( mImageView == null ) return;
        // A missing or inaccessible file shows the stock gallery icon, fitted, instead of a
        // cropped thumbnail.
        if ( getFile() != null && FileAccessChecker.canAccessFile( file, false, false ) ) {
            mImageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
            Bitmap thumbnail = createThumbnail( 640, 640 );
            // If decoding fails, the view keeps whatever image it already had, although its scale
            // type has already been switched.
            if ( thumbnail != null ) mImageView.setImageBitmap( thumbnail );
        } else {
            mImageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
            mImageView.setImageResource( android.R.drawable.ic_menu_gallery );
        }
    }

    boolean isChanged() {
        return changed;
    }

    /** Copy image file from uri, reusing an identical stored file if one exists. */

    void importFromUri( Context context, Uri sourceUri ) {
        String name = sourceUri.getLastPathSegment();
        if ( name == null ) return;
        String lc_name = name.toLowerCase();

        // Only JPEG-named sources are reused by name, and the lowercased name is searched, so
        // IMG.JPG looks for img.jpg.
        if ( lc_name.endsWith( ".jpg" ) || lc_name.endsWith( ".jpeg" ) ) {
            File reUse = findExistingFile( lc_name );
            if ( reUse != null ) {
                file = reUse;
                changed = true;
                return;
            }
        }

        // A fresh timestamped file in an app directory receives the copy; if no directory is
        // available, nothing changes.
        File outFile = newImageFile( null, null );
        if ( outFile == null ) return;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream( sourceUri );
            if ( in == null ) return;
            out = new BufferedOutputStream( Files.newOutputStream( outFile.toPath() ) );
            long sourceSize = 0;
            int count;
            // The 1 MiB copy buffer is reused later to hash candidate files.
            byte[] buf = new byte[ 1024 * 1024 ];
            MessageDigest useMD5 = null, inDigest = null;
            try {
                // One digest hashes the source as it streams, and the other is reused for each
                // candidate file. If the algorithm is missing, both stay null and the copy is kept
                // without a duplicate search.
                useMD5 = MessageDigest.getInstance( "SHA-256" );
                inDigest = MessageDigest.getInstance( "SHA-256" );
            } catch ( NoSuchAlgorithmException ignored ) {
            }
            // Each chunk is written, counted and hashed in a single pass, so sourceSize equals the
            // copied file's length.
            while ( ( count = in.read( buf ) ) > 0 ) {
                sourceSize += count;
                out.write( buf, 0, count );
                if ( useMD5 != null ) useMD5.update( buf, 0, count );
            }
            // Streams are set to null after closing so the cleanup at the end does not close them
            // again.
            in.close();
            in = null;
            out.close();
            out = null;
            // The copy becomes the current file before the duplicate scan, so a failure during the
            // scan still leaves a usable import.
            file = outFile;
            changed = true;

            if ( inDigest == null ) return;
            String matchName = outFile.getName();
            byte[] digest = useMD5.digest();
            // The label lets the first match leave both the directory loop and the file loop.
            out:
            for ( File dir : storageDirs ) {
                if ( !FileAccessChecker.canAccessFile( dir, false, true ) ) continue;
                File[] components = dir.listFiles();
                if ( components == null ) continue;
                for ( File scanFile : components ) {
                    // Size is a cheap filter before hashing, and the new copy itself is skipped by
                    // name.
                    if ( scanFile.length() != sourceSize ) continue;
                    if ( matchName.equals( scanFile.getName() ) ) continue;
                    in = new BufferedInputStream( Files.newInputStream( scanFile.toPath() ) );
                    while ( ( count = in.read( buf ) ) > 0 ) inDigest.update( buf, 0, count );
                    in.close();
                    // digest() also resets inDigest, so each candidate is hashed from a clean
                    // state.
                    if ( Arrays.equals( digest, inDigest.digest() ) ) {
                        file = scanFile;
                        changed = true;
                        // The matching stored file takes the new copy's place, and the copy is
                        // deleted so two identical images are not kept.
                        outFile.delete();
                        break out;
                    }
                }
            }

        } catch ( IOException ignore ) {
        }

        // Closes any streams left open when an IOException interrupted the copy or the scan.
        try {
            if ( in != null ) in.close();
        } catch ( IOException ignored ) {
        }
        try {
            if ( out != null ) out.close();
        } catch ( IOException ignored ) {
        }
    }

    /** Image bounds, width and height swapped when turned a quarter. */

    Rect getBounds() {
        if ( getFile() != null && FileAccessChecker.canAccessFile( file, false, false ) ) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( getFile().getPath(), options );
            // Only the header is decoded. For example, a 4000 by 3000 JPEG tagged rotate 90 yields
            // Rect(0, 0, 3000, 4000), matching how it is shown.
            if ( needsRotation() )
                return new Rect( 0, 0, options.outHeight, options.outWidth );
            else
                return new Rect( 0, 0, options.outWidth, options.outHeight );
        } else {
            // No file, or an inaccessible one, gives an empty rect.
            return new Rect( 0, 0, 0, 0 );
        }
    }

    /** Detach the current file. */

    void clear() {
        // Clearing when there is no file leaves changed untouched.
        if ( getFile() != null ) {
            file = null;
            changed = true;
        }
    }

    File getFile() {
        return file;
    }

    /** Set from path or a stored file of the same name, true on success. */

    boolean setFromPath( String path ) {
        File getFile = null;
        if ( path != null && path.length() > 0 ) {
            getFile = new File( path );
            // An inaccessible path falls back to a stored file of the same name, and a null or
            // empty path sets file to null; changed is not touched either way.
            if ( !FileAccessChecker.canAccessFile( getFile, false, false ) ) getFile = findExistingFile( path );
        }
        file = getFile;
        return file != null;
    }

    //// Camera and gallery support.

    private File cameraFile;

    /** Take a photo into a new image file. */

    void startCamera( Context context, ActivityLauncher launcher ) {
        if ( context == null ) return;
        // The target file is chosen before the camera starts, so the capture app writes into app
        // storage.
        cameraFile = newImageFile( null, null );
        if ( cameraFile == null ) return;

        Uri photoURI = FileUriHelper.getUriForFile( context, cameraFile );
        // When no content URI can be built for that directory, one retry picks a directory that
        // does not contain the first file.
        if ( photoURI == null ) {
            cameraFile = newImageFile( null, cameraFile );                  // try again avoiding first attempt.
            if ( cameraFile != null ) photoURI = FileUriHelper.getUriForFile( context, cameraFile );
            if ( photoURI == null ) return;
        }

        Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

        try {
            // The empty placeholder is created first; if that throws, it is deleted and cameraFile
            // is cleared, so onCameraResult has nothing to adopt.
            cameraFile.createNewFile();
            takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoURI );
            launcher.launch( takePictureIntent );
        } catch ( IOException ex ) {
            cameraFile.delete();
            cameraFile = null;
        }
    }

    /** Return true if photo was taken, echo Activity.RESULT_OK. */

    boolean onCameraResult( int resultCode ) {
        // cameraFile is kept in saved state, so this still works after the activity is recreated
        // during capture.
        if ( resultCode != Activity.RESULT_OK ) {                   // delete unused image file from intent.
            if ( cameraFile != null ) {
                cameraFile.delete();
                cameraFile = null;
            }
            return false;
        }
        // The placeholder becomes the current file and is marked changed; if startCamera had given
        // up, cameraFile is null here and the current file is cleared.
        file = cameraFile;
        cameraFile = null;
        changed = true;
        return true;
    }

    void startGallery( Context context, ActivityLauncher launcher ) {
        if ( context == null ) return;
        Intent chooseFile = new Intent( Intent.ACTION_GET_CONTENT );
        // Only JPEG content from local, openable providers is requested, because the result is
        // read as a stream.
        chooseFile.setType( "image/jpeg" );
        chooseFile.putExtra( "explorer_title", context.getString( R.string.gallery_message ) );
        chooseFile.putExtra( Intent.EXTRA_LOCAL_ONLY, true );
        chooseFile.addCategory( Intent.CATEGORY_OPENABLE );
        try {
            launcher.launch( chooseFile );
        } catch ( Exception e ) {
            Diagnostics.logException( context, e );
        }
    }

    boolean onPickResult( Context context, int resultCode, Intent result ) {
        if ( resultCode != Activity.RESULT_OK ) return false;
        Uri source = result.getData();
        if ( source == null ) return false;

        // This local flag shadows the field, so a failed pick never clears an earlier change; the
        // field is set only on success.
        boolean changed = false;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query( source, fileColumns, null, null, null );
            if ( cursor != null && cursor.moveToFirst() ) {
                // Column 1 is DISPLAY_NAME, and a stored file with that name is reused without
                // copying.
                String fileName = cursor.getString( 1 );
                File outFile = findExistingFile( fileName );
                if ( outFile != null ) {
                    file = outFile;
                    changed = true;
                } else if ( isPlainFileName( fileName ) ) {
                    // Names that are a single path element are copied into the first primary
                    // directory that accepts them.
                    out:
                    for ( File dir : storageDirs ) {
                        if ( isNotAppDir( dir ) ) continue;
                        File createFile = new File( dir, fileName );
                        // The canonical parent must be the directory itself, so the created file
                        // cannot land outside it.
                        if ( !createFile.getCanonicalFile().getParentFile().equals( dir.getCanonicalFile() ) ) continue;
                        // createNewFile fails when the name already exists there, so an existing
                        // file is never overwritten and the next directory is tried.
                        if ( !FileAccessChecker.canAccessFile( dir, true, true ) || !createFile.createNewFile() ) continue;

                        try ( InputStream in = context.getContentResolver().openInputStream( source ) ) {
                            if ( in == null ) continue;
                            try ( OutputStream out = Files.newOutputStream( createFile.toPath() ) ) {
                                byte[] buf = new byte[ 1024 * 1024 ];
                                int count;
                                while ( ( count = in.read( buf ) ) > 0 ) out.write( buf, 0, count );
                            }
                        } catch ( IOException e ) {
                            // The partial copy is removed and the error is rethrown to the outer
                            // catch, which makes the pick report false.
                            createFile.delete();
                            throw e;
                        }

                        file = createFile;
                        changed = true;
                        break out;
                    }
                }
            }

        } catch ( IllegalStateException | IOException ignored ) {
        }

        if ( cursor != null ) cursor.close();
        if ( changed ) this.changed = true;

        return changed;
    }

    /** Check that a name is a single path element. */

    private static boolean isPlainFileName( String name ) {
        // Rejects null, empty and dot names, and any name containing a separator or NUL. For
        // example, ../a.jpg fails on the slash, while a.jpg passes.
        return name != null && name.length() > 0 && !name.equals( "." ) && !name.equals( ".." )
                && name.indexOf( '/' ) < 0 && name.indexOf( File.separatorChar ) < 0 && name.indexOf( '\0' ) < 0;
    }

    //// Store support.

    /** Get file name only from path. */

    String getFileName() {
        return file == null ? null : file.getName();
    }

    /** Save info record, returns its id or 0 when there is nothing to save. */

    long saveToDatabase( DatabaseSession session, TimestampStore.KeySource parent, long useInfoId, String storeName ) {
        ItemInfoRecord saveInfo = null;
        // A non-zero id loads the existing record so its text can be compared.
        if ( useInfoId != 0 ) saveInfo = new ItemInfoRecord( session, parent, useInfoId );
        String text = storeName == null ? "" : storeName.trim();
        // With no file and blank text there is nothing to store, so 0 is returned and nothing is
        // written.
        if ( file == null && text.length() == 0 ) {
            useInfoId = 0;
        } else if ( saveInfo == null || text.compareTo( saveInfo.getText() ) != 0 || changed ) {
            // A record built with id 0 supplies the new row id, which is returned.
            if ( useInfoId == 0 ) {
                saveInfo = new ItemInfoRecord( session, parent, useInfoId );
                useInfoId = saveInfo.getRowId();
            }
            saveInfo.setIconAndText( session, getFileName(), text );
        }
        // Reset on every path, so a later save with no new edits skips the write.
        changed = false;
        return useInfoId;
    }

    /** Inflate the photo menu, showing file items only when there is a file. */

    PopupMenu inflatePhotoMenu( PopupMenu mPopupMenu ) {
        Menu menu = mPopupMenu.getMenu();
        // The menu is inflated only when empty, so reusing the popup does not duplicate its items.
        if ( menu.size() == 0 ) mPopupMenu.inflate( R.menu.photo_button_menu );
        menu.findItem( R.id.pb_menu_crop_button ).setVisible( file != null );
        menu.findItem( R.id.pb_menu_view_button ).setVisible( file != null );

        return mPopupMenu;
    }

    /** Turn the image a quarter clockwise, copying it first if it is not writable. */

    void fixOrientation() {
        if ( getFile() == null || !FileAccessChecker.canAccessFile( file, false, false ) ) return;
        // A file that is readable but fails the write check is first copied into app storage,
        // because the EXIF tag is rewritten in place.
        if ( !FileAccessChecker.canAccessFile( file, true, false ) ) {
            File copyFile = newImageFile( null, null );
            if ( copyFile == null ) return;
            // Copies the whole file through channels; any failure leaves the original as the
            // current file.
            try ( FileChannel inChannel = new FileInputStream( file ).getChannel();
                  FileChannel outChannel = new FileOutputStream( copyFile ).getChannel() ) {
                outChannel.transferFrom( inChannel, 0, inChannel.size() );
            } catch ( Exception ignore ) {
                return;
            }
            file = copyFile;
            changed = true;
        }
        try {
            ExifInterface fileInfo = new ExifInterface( file.getAbsolutePath() );
            int orientationCode = getOrientationOf( fileInfo );
            // Each call advances the tag by a quarter turn clockwise: 90 becomes 180, 180 becomes
            // 270, and 270 becomes normal.
            switch ( orientationCode ) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationCode = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationCode = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationCode = ExifInterface.ORIENTATION_NORMAL;
                    break;
                // Normal, undefined, unreadable and flipped codes all become rotate 90, so any
                // flip information is dropped.
                default:
                    orientationCode = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
            }
            // Only the tag is rewritten; the pixel data stays as it is, and readers apply the
            // rotation.
            fileInfo.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( orientationCode ) );
            fileInfo.saveAttributes();
        } catch ( Exception ignored ) {
        }
    }

    Bundle saveState( Bundle inState ) {
        final String key_changed = "RSISS_CHANGED";
        final String key_file = "RSISS_FILE";
        final String key_camera_file = "RSISS_CAMERA_FILE";
        // The keys match those read by the Bundle constructor, and a null bundle is replaced by a
        // fresh one.
        Bundle outState = inState == null ? new Bundle() : inState;

        outState.putBoolean( key_changed, changed );
        // Null files are left out rather than stored as empty strings.
        if ( file != null ) outState.putString( key_file, file.getAbsolutePath() );
        if ( cameraFile != null ) outState.putString( key_camera_file, cameraFile.getAbsolutePath() );

        return outState;
    }

}

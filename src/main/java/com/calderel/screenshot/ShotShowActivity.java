/*
 * Runs a screenshot editor: it loads one image into a ShotView, lets the user pick a drawing tool
 * or place rotated and scaled text, then crops the result and writes it as a PNG to savePath,
 * optionally sharing it or publishing it to the shared Pictures collection. onCreate picks the
 * input route: a content URI extra on API 29+, otherwise a file path from either a service or a
 * browse screen, which also sets fromService and so whether BrowseActivity is reopened on exit.
 * Saving runs through SaveTask, whose prepareSave writes the files and whose onSaveFinished then
 * shares, or finishes and opens SaveOkActivity. The public static fields current, saving and
 * resultPath hold state that lives outside any single instance.
 */
package com.calderel.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yanzhenjie.permission.AndPermission;

import dialogs.AppDialog;
import dialogs.ProgressDialog;
import task.AsyncSaveTask;
import util.StorageUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives button clicks, color picks, text-editor transform events and scale-handle drags, all of
 * which are handled by this activity's own methods below.
 */
public class ShotShowActivity extends Activity 
        implements ColorPickerButtonView.ColorPickerListener, View.OnClickListener, EditView.EditViewListener, ScaleButton.ScaleListener 
{

    private ShotView shotView = null;
    /**
     * Path of the screenshot handed over by the service; when non-empty, saveEditedImage copies
     * the edited output back over it. It stays empty on API 29+ and is null when the image came
     * from the browse screen.
     */
    public String sourcePath = "";
    /**
     * File the edited PNG is written to, and the file that share and delete act on. For a
     * browse-opened image it is the opened file itself, so saving overwrites it.
     */
    public String savePath = "";
    private Button cropButton = null;
    private Button mosaicButton = null;
    private Button arrowButton = null;
    private Button textToolButton = null;
    private Button shareButton = null;
    private ImageView saveButton = null;
    private ImageView deleteButton = null;
    private EditView textEditor = null;

    private Button addTextButton = null;
    private ScaleButton scaleButton = null;

    private TextView pathText = null;
    /**
     * Receives savePath after a successful save, the no-sdcard message when storage is not
     * mounted, or "Fail!" after an exception.
     */
    public static String resultPath = " ";
    private ColorPickerButtonView colorPicker = null;

    /**
     * Unscaled half diagonal of the text editor, recomputed on every onShapeTransform and used
     * there as the divisor for scale.
     */
    private double halfDiagonal = 1;

    /**
     * Stays true for the service and API 29+ routes; loadImageFromIntent clears it for
     * browse-opened images, and leaving via back, delete or save then reopens BrowseActivity.
     */
    private boolean fromService = true;

    private ProgressDialog progressDialog = null;


    /**
     * Set by the share button so that onSaveFinished shares the saved file instead of closing the
     * editor.
     */
    private boolean shareAfterSave = false;
    /**
     * Once any tool has been chosen it is never cleared, so from then on sharing always saves
     * first.
     */
    private boolean toolChosen = false;

    private boolean destroyed = false;
    /**
     * ARGB color applied to each new text item; it starts as opaque red and is updated by
     * onTextColorChanged.
     */
    private int textColor = 0xFFFF0000;
    /**
     * Text angle in degrees, kept in (-180, 180) by onShapeTransform and read by addText.
     */
    private double rotation = 0;
    /**
     * Scale factor applied to the text editor and, in addText, to the text size and measured
     * length.
     */
    private float scale = 1.0f;
    private AlertDialog rateDialog = null;

    private MyApplication app = null;

    /**
     * The most recently created editor; onCreate finishes the previous instance before replacing
     * it.
     */
    public static ShotShowActivity current = null;
    /**
     * Any open rating dialog is dismissed first, so at most one exists at a time. The window is
     * styled and its content replaced only after show(), so the custom layout takes the place of
     * the default alert content.
     */
    private void showRateDialog(){



        if (rateDialog != null){

            rateDialog.dismiss();
            rateDialog = null;
        }


        rateDialog = new AlertDialog.Builder(this).create();
        rateDialog.setCanceledOnTouchOutside(true);

        rateDialog.show();
        Window window = rateDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();


        // Dims the screen behind the dialog to 45% and centers it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.45f;
        window.setAttributes(params);


        window.setContentView(R.layout.rate_dialog);

        // Color 0 is fully transparent, so only the layout's own drawing is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        ((ImageView) window.findViewById(R.id.rate_stars)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Opens this package's store listing through the market scheme; if nothing can
                    // handle it, the exception is swallowed and the dialog still closes.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ShotShowActivity.this.getPackageName()));
                    startActivity(intent);
                }catch(Exception e){
                }

                rateDialog.dismiss();
                rateDialog = null;
                // Rating prompts are turned off after tapping the stars or the rate button,
                // whether or not the store opened.
                ShotPrefs.setRateEnabled(ShotShowActivity.this , false);
            }
        });

        Button rateButton = (Button) window.findViewById(R.id.rate_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ShotShowActivity.this.getPackageName()));
                    startActivity(intent);
                }catch(Exception e){
                }

                rateDialog.dismiss();
                rateDialog = null;
                ShotPrefs.setRateEnabled(ShotShowActivity.this , false);

            }
        });


        Button dialogCancel = (Button) window.findViewById(R.id.rate_cancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog and leaves rating enabled, so maybeShowRateDialog
                // can offer it again on a later save.
                rateDialog.dismiss();
                rateDialog = null;
            }
        });


    }

    /**
     * Fills in AsyncSaveTask's hooks: onSaveStarted shows a progress dialog, prepareSave writes
     * the files, and onSaveFinished picks what happens next.
     */
    private class SaveTask extends AsyncSaveTask {

        @Override
        protected void prepareSave(){
            // Writes the cropped edit to savePath and records the outcome text in resultPath.
            resultPath = saveEditedImage();


            // On API 29+ the saved file is also published to the shared Pictures collection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                if (savePath != null && !TextUtils.isEmpty(savePath)){

                    // Publishes a copy of savePath's file, not sourcePath's.
                    saveImageToGallery(savePath);
                }
            }
        }

        @Override
        protected void onSaveStarted() {
            // Static flag raised while the progress dialog is showing and lowered again in
            // onSaveFinished.
            saving = true;
            progressDialog = new ProgressDialog(ShotShowActivity.this);
            progressDialog.setMessage(" ");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            super.onSaveStarted();
        }


        @Override
        protected void onSaveFinished() {
            // Once the activity has been destroyed nothing else runs here, including dismissing
            // the progress dialog and clearing saving.
            if (destroyed) return;

            // The share route keeps the editor open and resets the flag so the next save closes
            // normally.
            if (shareAfterSave) {
                shareImage();
                shareAfterSave = false;
            }else{


                // For browse-opened images BrowseActivity is started before SaveOkActivity, so the
                // result screen opens after it.
                if (!fromService){
                    Intent intent = new Intent(ShotShowActivity.this, BrowseActivity.class);
                    startActivity(intent);
                }

                // Close the editor and show the save result screen
                finish();
                Intent intentSaveOK = new Intent(ShotShowActivity.this, SaveOkActivity.class );
                startActivity(intentSaveOK);
            }


            // Reached on both branches, so the progress dialog closes whether the file was shared
            // or the editor finished.
            progressDialog.dismiss();
            saving = false;


            super.onSaveFinished();
        }
    }

    /**
     * Shares savePath through a chooser only when it exists as a regular file; otherwise nothing
     * happens. The URI comes from AndPermission.getFileUri, and any exception is printed rather
     * than thrown.
     */
    public void shareImage(){
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            File file = new File(savePath);
            if (file.exists() && file.isFile()) {

                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, AndPermission.getFileUri(getApplicationContext(), file));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(Intent.createChooser(intent, "Share"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each click first clears every tool highlight and hides the text controls, then acts on the
     * clicked view. Branches that break end with a ShotView redraw; those that return skip it.
     */
    @Override
    public void onClick(View view) {

        resetToolButtons();
        switch(view.getId()){

            case R.id.pencil_button:
                toolChosen = true;
                selectTool(1);
                break;

            // Choosing the mosaic tool commits any mosaic still being marked into the image.
            case R.id.mosaic_button:
                toolChosen = true;
                selectTool(3);

                shotView.commitMosaic();
                break;

            case R.id.text_tool_button:
                toolChosen = true;
                selectTool(4);
                // Choosing the text tool resets both the editor's color and textColor to opaque
                // red.
                onTextColorChanged(0xFFFF0000);
                return;

            case R.id.arrow_button:
                toolChosen = true;
                selectTool(2);
                break;

            case R.id.add_text:
                addText();
                break;

            // If a tool was ever chosen, or nothing is saved at savePath yet, the edit is saved
            // first and onSaveFinished shares it. Otherwise the file already at savePath is shared
            // as is.
            case R.id.share_button:
                if (toolChosen || !new File(savePath).isFile()){

                    shareAfterSave = true;
                    SaveTask saveTask = new SaveTask();
                    saveTask.start();
                }else {

                    shareImage();
                }
                return;
            case R.id.done_button:
                // When the rating dialog is shown, this press does not save; the user has to press
                // done again. Otherwise edit mode is cleared before the save starts.
                if (!maybeShowRateDialog()){
                    selectTool(0);
                    SaveTask saveTask = new SaveTask();
                    saveTask.start();

                }
                return;

            case R.id.delete_button:
                // Asks for confirmation before deleting the output file and closing the editor.
                Dialog dialog = new AppDialog.DialogBuilder(this)
                        .setTitle(R.string.quit_title)
                        .setMessage(0)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.button_ok, new  DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface arg0, int which)
                                    {

                                        selectTool(0);

                                        // Deletes only savePath: for a service image that is the
                                        // copy in the save folder, not sourcePath; for a browse
                                        // image it is the opened file.
                                        if (savePath != null && savePath.length() > 0) {
                                            File f = new File(savePath);
                                            if (f.exists()) {
                                                f.delete();
                                            }
                                        }

                                        if (!fromService){
                                            Intent intent = new Intent(ShotShowActivity.this, BrowseActivity.class);
                                            startActivity(intent);
                                        }

                                        ShotShowActivity.this.finish();
                                    }
                                }
                        )
                        .create();

                dialog.show();

                return;
            default:
                return;
        }

        // Redraws the ShotView after a tool change or an added text.
        shotView.postInvalidate();

    }

    // Edit modes: 0 none, 1 crop, 2 arrow, 3 mosaic, 4 text
    public void selectTool(int toolId){

        switch(toolId){
            case 1:

                shotView.setEditMode(1);
                cropButton.setBackgroundResource(R.drawable.glab_edit_tool_pancil_active);
                break;
            case 2:
                shotView.setEditMode(2);
                arrowButton.setBackgroundResource(R.drawable.glab_edit_tool_arrow_active);
                break;
            case 3:
                shotView.setEditMode(3);
                mosaicButton.setBackgroundResource(R.drawable.glab_edit_tool_mosaic_active);
                break;
            case 4:
                shotView.setEditMode(4);
                textToolButton.setBackgroundResource(R.drawable.glab_edit_tool_text_active);

                textEditor.setVisibility(View.VISIBLE);
                scaleButton.setVisibility(View.VISIBLE);
                colorPicker.setVisibility(View.VISIBLE);
                addTextButton.setVisibility(View.VISIBLE);

                break;
            default:
                shotView.setEditMode(0);
        }
    }

    /**
     * Restores each tool button's normal background and hides the four text-tool controls, undoing
     * everything selectTool can show.
     */
    public void resetToolButtons(){

        cropButton.setBackgroundResource(R.drawable.glab_edit_tool_pancil);
        arrowButton.setBackgroundResource(R.drawable.glab_edit_tool_arrow);
        mosaicButton.setBackgroundResource(R.drawable.glab_edit_tool_mosaic);
        textToolButton.setBackgroundResource(R.drawable.glab_edit_tool_text);

        textEditor.setVisibility(View.GONE);
        scaleButton.setVisibility(View.GONE);
        addTextButton.setVisibility(View.GONE);

        colorPicker.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit);
        // Reset here because onSaveFinished checks it before touching this instance's views.
        destroyed = false;
        shotView = (ShotView) findViewById(R.id.surface_view);
        cropButton = (Button)findViewById(R.id.pencil_button);
        mosaicButton = (Button)findViewById(R.id.mosaic_button);
        arrowButton = (Button)findViewById(R.id.arrow_button);
        textToolButton = (Button)findViewById(R.id.text_tool_button);
        shareButton = (Button)findViewById(R.id.share_button);
        saveButton = (ImageView)findViewById(R.id.done_button);
        deleteButton = (ImageView)findViewById(R.id.delete_button);
        textEditor = (EditView)findViewById(R.id.content_text);
        scaleButton = (ScaleButton) findViewById(R.id.scale_button);
        addTextButton = (Button) findViewById(R.id.add_text);
        pathText = (TextView) findViewById(R.id.path);


        cropButton.setOnClickListener(this);
        mosaicButton.setOnClickListener(this);
        arrowButton.setOnClickListener(this);
        textToolButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);

        colorPicker = (ColorPickerButtonView)findViewById(R.id.color_picker);
        colorPicker.setColorPickerListener(this);

        app = (MyApplication)getApplication();


        // On API 29+ the image arrives as a content URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            // On API 29+ the delete button is hidden; the image comes from a URI and savePath is
            // only a new file name.
            deleteButton.setVisibility(View.GONE);
            loadImageApi29();
        }else{

            loadImageFromIntent();
        }


        initPlaceholder();

        // Only one editor instance is kept open
        if (current != null){
            current.finish();
        }

        current = this;



        scaleButton.setScaleListener(this);
        textEditor.setEditViewListener(this);

    }


    private void initPlaceholder(){


    }

    /**
     * Returns the largest power of two that keeps both decoded sides at least the requested size,
     * and returns 1 when neither side exceeds it. Example: a 1080x2340 image with a 300x300
     * request gives halves 540 and 1170; at 1 both are ≥300, so it doubles to 2, and at 2
     * 540/2=270 fails, so 2 is returned.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;

        int inSampleSize = 1;

        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Decodes the URI in two passes on one descriptor: a bounds-only pass fills outWidth and
     * outHeight, then a real decode uses the computed sample size. Any exception while opening or
     * decoding is printed and yields null, and the descriptor is closed in finally.
     */
    public static Bitmap decodeSampledBitmap(Context context, String uriString, int reqWidth, int reqHeight){

        Bitmap res = null;

        Uri uri = Uri.parse(uriString);

        ParcelFileDescriptor pfd = null;
        try {

            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills in the image's dimensions; no pixels are decoded.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;


            res = BitmapFactory.decodeFileDescriptor(fd, null, options);

        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e) {

                }
            }
        }

        return res;
    }


    /**
     * Reads the "gl_image_uri" extra and decodes it with a 300x300 target. The bitmap is passed to
     * ShotView even when null, and savePath becomes a new timestamp-named PNG in the
     * CaldeRelScreenshot folder, which is created first if missing. Any Throwable is printed and
     * logged.
     */
    public void loadImageApi29()
    {
        try
        {
            String uri = getIntent().getStringExtra("gl_image_uri");

            Bitmap bitmap = decodeSampledBitmap(getApplicationContext(), uri, 300, 300);

            shotView.setBitmap(bitmap, getApplicationContext());

            if (bitmap == null){
                Logger.log("api 29 decode bitmap error!");
            }


            String folderPath = StorageUtil.getRootPath(this) + "CaldeRelScreenshot/";


            File f = new File(folderPath);
            if(!f.exists())
            {
                f.mkdirs();
            }


            savePath = folderPath + System.currentTimeMillis() + ".png";


        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Logger.log("api 29 load bitmap error2!" + e.getCause());

        }

    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Public and static, so it reflects whether any editor instance has a save in progress.
     */
    public static boolean saving = false;

    /**
     * On API 29+ a new MediaStore row is created in Pictures with a name stamped to the second,
     * and the file's bytes are streamed into it in 8 KB chunks. Below API 29 the existing file is
     * registered by its path without copying.
     */
    private void saveImageToGallery(String imagePath) {

        // From API 29 the image is written through MediaStore
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            FileInputStream fileInputStream = null;
            OutputStream out = null;
            try {

                String fileName = "PCIMG_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".png";



                // 设置保存参数到ContentValues中
                ContentValues contentValues = new ContentValues();
                // 设置文件名
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // 设置文件存放路径，存放在相册目录下
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                // 执行insert操作，向系统文件夹中添加文件
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                out = getContentResolver().openOutputStream(uri);


                fileInputStream = new FileInputStream(imagePath);

                byte[] buffer = new byte[8192];
                while (true) {
                    int len = fileInputStream.read(buffer);
                    if (len <=0 ){break;}
                    else {
                        out.write(buffer, 0, len);
                    }
                }
                // Nulling out after closing keeps the finally block from closing it a second time.
                out.close();
                out = null;
                fileInputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e2) {
                    }
                }

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    }
                }
            }

        }else{
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, imagePath);
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
    /**
     * Marks the application active through MyApplication.setActive whenever this screen returns to
     * the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (app != null){
            app.setActive(true);
        }
    }


    @Override
    public void onDestroy() {

        // Set first so a save finishing later returns early in onSaveFinished. The view's bitmaps
        // are recycled and the reference dropped.
        destroyed = true;
        if (shotView != null) {

            shotView.recycleBitmaps();
            shotView = null;
        }

        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }

        super.onDestroy();
    }


    /**
     * Back from a browse-opened image reopens BrowseActivity and finishes; the key is still passed
     * to the default handling afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!fromService && keyCode == KeyEvent.KEYCODE_BACK){
            startActivity(new Intent(this, BrowseActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * clipRect is treated as fractions of the bitmap size. Example: a 1000x2000 bitmap with (0.1,
     * 0.2, 0.9, 0.7) gives x 100, y 400, width 800, height 1000; float results are truncated by
     * the int casts. Throws FileNotFoundException if the file cannot be opened, while a failure on
     * close is only printed.
     */
    private void saveCroppedBitmap(String savePath , RectF clipRect, Bitmap bitmap) throws FileNotFoundException {


        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        float offsetX = clipRect.left * width;
        float offsetY = clipRect.top * height;
        float bitmapWidth = clipRect.right * width - clipRect.left * width;
        float bitmapHeight = clipRect.bottom * height - clipRect.top * height;

        Bitmap result = Bitmap.createBitmap(bitmap, (int)offsetX, (int)offsetY, (int)bitmapWidth, (int)bitmapHeight);

        File f = new File(savePath);
        FileOutputStream fos = new FileOutputStream(f);
        result.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the no-sdcard text when external storage is not mounted, savePath after a save, or
     * "Fail!" on any Throwable. An empty savePath writes nothing and returns the empty string.
     */
    private String saveEditedImage(){
        String state = Environment.getExternalStorageState();
        if( !Environment.MEDIA_MOUNTED.equals(state))  {

            return this.getResources().getString(R.string.no_sdcard);
        }


        try
        {

            if (savePath != null && savePath.length() > 0){
                saveCroppedBitmap(savePath , shotView.getClipRect(), shotView.getBitmap());


                // Overwrite the source file with the edited image
                if (sourcePath != null && sourcePath.length() > 0){

                    // copyFile takes the destination first, so this writes savePath's bytes over
                    // sourcePath; both paths are then passed to StorageUtil.scanFile.
                    copyFile(sourcePath, savePath, false);
                    StorageUtil.scanFile(this, sourcePath);
                }

                StorageUtil.scanFile(this, savePath);

            }

            return savePath;
        } catch (Throwable e) {
            e.printStackTrace();
        }


        return "Fail!";
    }

    /**
     * While rating is enabled, each done press bumps the stored count. Counts 0, 3 and 6 show the
     * dialog and return true, which skips the save; counts 1, 2, 4 and 5 return false; at count 7
     * rating is disabled. So the prompt appears at most three times.
     */
    private boolean maybeShowRateDialog() {
        boolean result = false;
        if (ShotPrefs.isRateEnabled(this)){

            int showCount = ShotPrefs.getRateCount(this);

            ShotPrefs.setRateCount(this, showCount + 1);

            if (showCount > 6) {
                ShotPrefs.setRateEnabled(this, false);
                result = false;
            } else if (showCount % 3 == 0) {
                showRateDialog();
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds a TextItem whose path is the text baseline: a segment of the scaled text length,
     * centered on the editor and turned by rotation. Example: rotation 0, measured length 200 and
     * scale 1 give distX 100 and distY 0, so the segment runs from centerX-110 to centerX+90 at
     * the shifted centerY, before ShotView's offsets are removed.
     */
    private void addText(){

        TextItem item = new TextItem();

        item.text = textEditor.getText().toString();
        item.paint.setTextSize(textEditor.getTextSize() * scale);
        item.paint.setColor(textColor);


        float centerX = textEditor.getLeft() + (textEditor.getRight() - textEditor.getLeft()) / 2;
        float centerY = textEditor.getTop() + (textEditor.getBottom() - textEditor.getTop()) / 2;


        float length = textEditor.getPaint().measureText(textEditor.getText().toString());
        length = length * scale;

        double distX, distY;
        distX = Math.cos(Math.toRadians(rotation)) *  length / 2;
        distY = Math.sin(Math.toRadians(rotation)) * length / 2;

        // Shift the text baseline perpendicular to the rotation, depending on the quadrant
        double centerHalfHeight = textEditor.getHeight() * scale / 7.0f;
        double offsetX = 0;
        double offsetY = 0;
        // onShapeTransform keeps rotation in [-180, 180), so each rotation gets a perpendicular
        // offset. At rotation 0 the baseline moves down by height*scale/7.
        if (rotation >= 0 && rotation < 90){

            offsetX = -centerHalfHeight * Math.sin(Math.toRadians(rotation));
            offsetY = centerHalfHeight * Math.cos(Math.toRadians(rotation));
        }else if (rotation >= 90 && rotation < 180){

            offsetX = -centerHalfHeight * Math.sin(Math.toRadians(180 - rotation));
            offsetY = -centerHalfHeight * Math.cos(Math.toRadians(180 - rotation));
        }else if (rotation >= -180 && rotation < -90){

            offsetX = centerHalfHeight * Math.sin(Math.toRadians(180 + rotation));
            offsetY = -centerHalfHeight * Math.cos(Math.toRadians(180 + rotation));
        }else if (rotation >= -90 && rotation < 0){

            offsetX = centerHalfHeight * Math.sin(Math.toRadians(-rotation));
            offsetY = centerHalfHeight * Math.cos(Math.toRadians(-rotation));
        }

        // A fixed 10-pixel shift to the left, applied at every rotation.
        offsetX -= 10;

        // Subtracting offsetX/offsetY converts from layout coordinates to shotView's drawing
        // origin.
        item.path.moveTo(centerX +(float)offsetX - (float)distX - shotView.offsetX, centerY + (float)offsetY - (float)distY - shotView.offsetY);
        item.path.lineTo(centerX +(float)offsetX + (float)distX - shotView.offsetX, centerY + (float)offsetY + (float)distY - shotView.offsetY);


        shotView.addText(item);
    }

    /**
     * Keeps the editor preview and the color used for the next added text in step.
     */
    @Override
    public void onTextColorChanged(int color){

        textEditor.setTextColor(color);
        textColor = color;
    }

    /**
     * Turns the scale handle's position into the text editor's rotation and scale. The handle
     * angle from the editor center is added to the diagonal angle atan2(h, w), so a handle at the
     * editor's top-right corner gives rotation 0. Example: a 400x300 editor has a diagonal angle
     * of 36.87°, and a handle at its top-right corner lies at -36.87°, for a sum of 0. Its
     * distance of 250 over halfDiagonal 250 gives scale 1.05.
     */
    @Override
    public void onShapeTransform() {

        // getWidth and getHeight are layout sizes unaffected by setScaleX/Y, so this stays the
        // unscaled half diagonal.
        halfDiagonal = Math.sqrt(textEditor.getWidth() * textEditor.getWidth() + textEditor.getHeight() * textEditor.getHeight()) / 2;
        float centerX = textEditor.getLeft() + (textEditor.getRight() - textEditor.getLeft()) / 2;
        float centerY = textEditor.getTop() + (textEditor.getBottom() - textEditor.getTop()) / 2;
        float buttonX = scaleButton.getLeft() + (scaleButton.getRight() - scaleButton.getLeft()) / 2;
        float buttonY = scaleButton.getTop() + (scaleButton.getBottom() - scaleButton.getTop()) / 2;

        double newRotation = Math.atan2(buttonY - centerY, buttonX - centerX);
        newRotation = Math.toDegrees(newRotation);
        double calibrationRotation = Math.atan2(textEditor.getHeight(), textEditor.getWidth());
        calibrationRotation = Math.toDegrees(calibrationRotation);
        textEditor.setRotation((float) (calibrationRotation + newRotation));
        // The handle is turned by the raw angle only, without the calibration added to the editor.
        scaleButton.setRotation((float)newRotation);
        rotation = calibrationRotation + newRotation;
        // The sum can reach 270; the same angle in [-180, 180) keeps addText's perpendicular offset.
        if (rotation >= 180) rotation -= 360;

        double currentHalfDiagonal = Math.sqrt((double)(buttonX - centerX) * (buttonX - centerX) + (double)(buttonY - centerY) * (buttonY - centerY));

        scale = ((float)(currentHalfDiagonal / halfDiagonal)) * 1.05f;

        textEditor.setScaleX(scale);
        textEditor.setScaleY(scale);
    }

    /**
     * Shifts the scale handle's bounds by the drag delta, reports the new edges to the handle,
     * then lays it out at them.
     */
    @Override
    public void onMove(int dx, int dy) {
        int left = scaleButton.getLeft() + dx;
        int bottom = scaleButton.getBottom() + dy;
        int right = scaleButton.getRight() + dx;
        int top = scaleButton.getTop() + dy;
        scaleButton.updatePosition(top, bottom, left, right);
        scaleButton.layout(left, top, right, bottom);
    }

    /**
     * The first argument is the destination, which is created if absent and overwritten; bytes are
     * copied in 512-byte chunks. When deleteOld is true the source file is deleted after the copy.
     */
    void copyFile(String dstFileName, String srcFileName, boolean deleteOld) throws IOException {
        File dstFile = new File(dstFileName);
        File srcFile = new File(srcFileName);
        dstFile.createNewFile();
        FileInputStream fileInputStream = new FileInputStream(srcFile);
        FileOutputStream fileOutputStream = new FileOutputStream(dstFile);

        byte[] buffer = new byte[512];
        while (true) {
            int len = fileInputStream.read(buffer);
            if (len <=0 ){break;}
            else {
                fileOutputStream.write(buffer, 0, len);
            }
        }
        fileInputStream.close();
        fileOutputStream.close();

        if (deleteOld) {

            srcFile.delete();
        }
    }


    /**
     * The service extra is tried first; when it is absent the browse extra is used and fromService
     * is cleared. A missing file or an empty save folder returns early with no bitmap set, and a
     * failed decode is logged after passing null to ShotView.
     */
    void loadImageFromIntent(){

        sourcePath = getIntent().getStringExtra("file_path_from_service");
        fromService = true;

        if (sourcePath == null)
        {
            savePath = getIntent().getStringExtra("file_path_from_browse");
            fromService = false;
        }

        if (fromService) {
            File sourceFile = new File(sourcePath);

            if (!sourceFile.exists()){
                return;
            }


            try {

                String sourceFileName = sourceFile.getName();

                String folderPath = StorageHelper.getSaveFolder() ;

                if (folderPath == null || folderPath.length() == 0){
                    return;
                }

                // No separator is added here, so the folder string must already end with one; the
                // edit goes to the save folder under the source's file name.
                savePath = folderPath + sourceFileName;

                pathText.setText(getString(R.string.save_path) + ":" + sourcePath);

                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);

                shotView.setBitmap(bitmap, getApplicationContext());


                if (bitmap == null){
                    Logger.log("decode bitmap error!");
                }

            }catch(Throwable e){

                e.printStackTrace();
                Logger.log("load bitmap error!" + e.getCause());

            }
        }else{


            File sourceFile = new File(savePath);

            if (!sourceFile.exists()){
                return;
            }

            try {


                // For browse-opened images the file is loaded from, and later saved to, the same
                // path.
                pathText.setText(getString(R.string.save_path) + ":" + savePath);

                Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                shotView.setBitmap(bitmap, getApplicationContext());

                if (bitmap == null){
                    Logger.log("decode bitmap error!");
                }
            }catch(Throwable e){

                e.printStackTrace();
                Logger.log("load bitmap error2!" + e.getCause());

            }
        }
    }

}

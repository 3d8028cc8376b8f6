/*
 * Shows a captured screenshot in a dialog sized to 90% of the screen width and 85% of its height,
 * with a share button and a close image. Share opens ShareListDlgBuilder with the current image
 * path. setImageBitmap shows the given bitmap, or retries decoding the file after 1.5 seconds when
 * the bitmap is null. Cancel, the back key and the close image all end in dismiss, which deletes
 * the image file and returns the view to its capturing text.
 */
package cn.solvenor.socialgamesdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solvenor.socialgamesdk.utils.DeviceConfig;

import java.io.File;

public class SnapshotDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private Context mContext;
    private ImageView mCancelButton;
    private ImageView mImageView;
    private String mImagePath;
    private Button mShareButton;
    private TextView mTextView;

    public SnapshotDialog(Context context) {
        super(context,R.style.MyDialogStyle);

        mContext = context;
        LayoutInflater factory = LayoutInflater.from(context);
        View v = factory.inflate(R.layout.snapshot_dialog_layout, null);

        int[] width_height = DeviceConfig.getScreenWidthAndHeight(context);
        // Example: a 1080×1920 screen gives a 972×1632 content area.
        setContentView(v, new ViewGroup.LayoutParams((int) (width_height[0] * 0.9), (int) (width_height[1] * 0.85)));

        mImageView = (ImageView)findViewById(R.id.snapshot_image_view);
        mShareButton = (Button)findViewById(R.id.snapshot_share_button);
        mCancelButton = (ImageView)findViewById(R.id.closedlg_imgview);
        mTextView = (TextView)findViewById(R.id.snapshot_tips_text_view);

        mShareButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        setOnCancelListener(this);
    }

    private void hideImageView() {
        mImageView.setVisibility(View.GONE);
    }

    private void hideTextView() {
        mTextView.setVisibility(View.GONE);
    }

    /**
     * Deletes the file at mImagePath, so once the dialog closes the screenshot is gone from disk.
     */
    private void reset() {
        if (mImagePath != null) {
            File imageFile = new File(mImagePath);
            imageFile.delete();
        }
        hideImageView();
        showTextView("正在截取…");
    }

    private void showImageView() {
        mImageView.setVisibility(View.VISIBLE);
    }

    private void showLoadedImage() {
        showImageView();
        hideTextView();
    }

    private void showTextView(String text) {
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(text);
    }

    private void showTips(String tip) {
        hideImageView();
        showTextView(tip);
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // reset runs after the window is dismissed, leaving the view ready for the next snapshot.
        reset();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.snapshot_share_button) {
            customShareListDlg();
        }
        if (i == R.id.closedlg_imgview) {
            cancel();
        }
    }

    public void setImageBitmap(Bitmap bitmap, String path) {
        // reset runs before the new path is stored, so it deletes the previous snapshot's file,
        // not this one.
        reset();
        mImagePath = path;
        mImageView.setImageBitmap(bitmap);
        if (bitmap == null) {
            // The snapshot may still be being written; retry from the file shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads mImagePath when the timer fires, so a later setImageBitmap call
                    // changes which file is decoded.
                    Bitmap loaded = BitmapFactory.decodeFile(mImagePath);
                    if (loaded != null) {
                        mImageView.setImageBitmap(loaded);
                        showLoadedImage();
                    } else {
                        showTips("Sorry!截图失败啦！");
                    }
                }
            }, 1500);
        } else {
            showLoadedImage();
        }
    }

    public void customShareListDlg() {
        // Passes the current path, so the share list sends whichever snapshot was set last.
        ShareListDlgBuilder.showDialog(mContext, mImagePath);
    }

    @Override
    public void show() {
        super.show();
    }
}

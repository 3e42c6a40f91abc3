/*
 * Offers two actions for a room's background picture. Remove deletes the room's JPEG under
 * external storage, clears its entry in MainActivity's roomImages map and restores the default
 * background; Modify starts the system image picker from the host activity with request code 2.
 * onCreate inflates the layout and registers this dialog as listener of both rows, and either
 * action dismisses the dialog.
 */
package com.galvonor.zigbeevipseries.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.activity.MainActivity;
import com.galvonor.zigbeevipseries.model.Room;

import java.io.File;

public class RoomImageEditDialog extends Dialog implements View.OnClickListener {

    Activity mContext;

    LinearLayout remove;
    LinearLayout modify;

    Room room;

    /**
     * Create a dialog for editing the image of a room.
     *
     * @param context supposed to be MainActivity.
     * @param room    the room whose image is edited
     */
    public RoomImageEditDialog(Activity context, Room room) {
        super(context);

        this.mContext = context;
        this.room = room;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llayoutRemoveImage:
                // The file name is the room name with every non-word character removed by \W, e.g.
                // "Living Room #1" becomes "LivingRoom1.jpg"; the map below is keyed by the
                // unchanged name.
                File file = new File(Environment.getExternalStorageDirectory()
                        + File.separator
                        + "Galvonor" + File.separator + "ZGB"
                        + File.separator
                        + "RoomImages"
                        + File.separator
                        + room.getName().replaceAll("\\W", "") + ".jpg");
                if (file.exists()) {
                    file.delete();
                }
                // Only a MainActivity host has the roomImages map and ivBackground to update; with
                // any other activity the file is deleted but nothing on screen changes.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).roomImages.put(room.getName(), null);
                    ((MainActivity) mContext).ivBackground.setImageDrawable(mContext.getResources()
                            .getDrawable(R.mipmap.demoliving));
                }
                dismiss();
                break;
            case R.id.llayoutModifyImage:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // The chosen image comes back to the host activity's onActivityResult with request
                // code 2, distinct from the 1 used by Dialog_Password.
                mContext.startActivityForResult(photoPickerIntent, 2);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_room_image);

        remove = (LinearLayout) findViewById(R.id.llayoutRemoveImage);
        modify = (LinearLayout) findViewById(R.id.llayoutModifyImage);

        remove.setOnClickListener(this);
        modify.setOnClickListener(this);
    }


}

/*
 * Picture helpers plus a picture record ordered by rank. The static methods fetch a bitmap for a
 * user name from a remote picture endpoint and build ImageViews from a contact's photo, falling
 * back to a bundled placeholder. They also read cached pictures from a fixed folder under the
 * app's files directory. Instances carry name, path, tag and day-range data and sort by ascending
 * rank.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.selnevik.egoTimerPlus.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class ProfilePicture implements Comparable<Object> {

    public String url;
    public String name;
    public String path;
    public int rank;
    public String tag;

    public String label;
    public int startDay;
    public int endDay;
    public int day;
    public String type;

    /**
     * SMALL and NORMAL both request the normal style, LARGE requests the large one, and a null
     * size adds no style. Any failure while connecting or decoding is printed and gives null.
     */
    public static Bitmap downloadPicture(String fbUserName, PictureSize size) {
        try {
            String lastPart = "";
            if (size == PictureSize.SMALL || size == PictureSize.NORMAL) {
                lastPart = "?style=normal";
            } else if (size == PictureSize.LARGE) {
                lastPart = "?style=large";
            }

            URL img_value = new URL("http://graph.facebook.com/" + fbUserName + "/picture" + lastPart);
            try (InputStream is = img_value.openConnection().getInputStream()) {
                Bitmap mIcon1 = BitmapFactory
                        .decodeStream(is);
                return mIcon1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Uses the placeholder drawable when getContactPhoto finds no decodable photo.
     */
    public static ImageView createContactImageView(Context ctx, String contLookupUri) {
        ImageView img = new ImageView(ctx);
        Bitmap profPic = ContactInfo.getContactPhoto(ctx, contLookupUri);
        if (profPic != null) {
            img.setImageBitmap(profPic);
        } else {
            img.setImageResource(R.drawable.profpicdummy);
        }
        return img;
    }

    public static ImageView createDummyImageView(Context ctx) {
        ImageView img = new ImageView(ctx);
        img.setImageResource(R.drawable.profpicdummy);
        return img;
    }

    /**
     * Returns null when the path is empty or no file exists there. Otherwise it decodes with
     * ARGB_8888 preferred, which can still yield null for unreadable data.
     */
    public static Bitmap loadCachedPicture(Context ctx, String fname) {
        String fullPath = getCachePath(ctx, fname);
        Bitmap bitmap = null;
        if (DateTimeUtils.isNotEmpty(fullPath)) {
            File file = new File(fullPath);
            if (file.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(fullPath, opts);
            }
        }
        return bitmap;
    }

    /**
     * Uses the external app files folder when DeviceUtils reports external storage available, and
     * internal storage otherwise. It creates the isoTimer/fb subfolder if missing; the file itself
     * need not exist.
     */
    public static String getCachePath(Context ctx, String fname) {
        File dir;
        if (DeviceUtils.isExternalStorageAvailable()) {
            dir = new File(ctx.getExternalFilesDir(null), "/isoTimer/fb/");
        } else {
            dir = new File(ctx.getFilesDir(), "/isoTimer/fb/");
        }

        if (!dir.exists())
            dir.mkdirs();

        String fullPath = dir.getAbsolutePath();

        if (DateTimeUtils.isNotEmpty(fullPath)) {
            fullPath = fullPath + "/" + fname;
            return fullPath;
        } else
            return "";
    }

    /**
     * Returns j minus endDay, plus one when startDay is at most numDays. For example, j 5, endDay
     * 2, startDay 3 and numDays 7 give 5 - 2 + 1 = 4.
     */
    public static int adjustedDayIndex(ProfilePicture ppInfo, int j, int numDays) {
        int ret = j - ppInfo.endDay;
        if (numDays - ppInfo.startDay + 1 > 0) {
            ret = ret + 1;
        }
        return ret;
    }

    /**
     * Orders by ascending rank; the argument must be a ProfilePicture or the cast throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object that) {

        int e = ((ProfilePicture) that).rank;
        if (e == this.rank)
            return 0;
        else if (e < this.rank) {
            return 1;
        } else if (e > this.rank) {
            return -1;
        } else
            return 0;

    }

    public static enum PictureSize {
        SMALL, NORMAL, LARGE
    }

}

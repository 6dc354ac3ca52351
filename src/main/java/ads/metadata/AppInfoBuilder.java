/*
 * Builds a JSON description of the host app: its label, package name, one more value from a
 * helper, and, when an icon can be loaded, a Base64 PNG of the icon drawn at a set pixel size. The
 * constructor reads the application info and the icon width and height from flag lookups once, and
 * toJson reuses them on every call. The encoded icon is kept in cachedIcon, so a call renders and
 * compresses the icon only while the cache is still empty.
 */
package ads.metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import ads.wrappers.PackageWrappers;

import com.google.android.gms.ads.internal.client.zzay;
import com.google.android.gms.ads.internal.util.zzs;
import com.google.android.gms.ads.internal.zzt;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoBuilder {
    public final ApplicationInfo applicationInfo;
    /**
     * Empty means either not rendered yet or no icon found; toJson tests it both to decide whether
     * to render and whether to emit the icon fields.
     */
    public String cachedIcon = "";
    public final Context context;
    public final int iconHeight;
    public final int iconWidth;

    public AppInfoBuilder(Context context) {
        this.context = context;
        this.applicationInfo = context.getApplicationInfo();
        Flag widthFlag = Flags.ICON_WIDTH_PX;
        // The flag values are cast to Integer and unboxed, so a flag holding another type or null
        // makes the constructor throw.
        this.iconWidth = ((Integer) zzay.zzc().get(widthFlag)).intValue();
        Flag heightFlag = Flags.ICON_HEIGHT_PX;
        this.iconHeight = ((Integer) zzay.zzc().get(heightFlag)).intValue();
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            // If the package is not found, "name" is left out and the rest of the object is still
            // built.
            json.put("name", PackageWrappers.forContext(this.context).getApplicationLabel(this.applicationInfo.packageName));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        json.put("packageName", this.applicationInfo.packageName);
        zzt.zzp();
        json.put("", zzs.zzo(this.context));
        // The app icon is rendered once and cached as a Base64 PNG.
        if (this.cachedIcon.isEmpty()) {
            Drawable icon = null;
            try {
                icon = (Drawable) PackageWrappers.forContext(this.context).getApplicationIconAndLabel(this.applicationInfo.packageName).second;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // With no drawable the cache stays empty, so the next toJson call tries to load the
            // icon again.
            if (icon == null) {
                this.cachedIcon = "";
            } else {
                // Bounds match the bitmap size so the drawable fills the whole bitmap; for
                // example, 48 by 48 gives a 48x48 ARGB_8888 bitmap.
                icon.setBounds(0, 0, this.iconWidth, this.iconHeight);
                Bitmap bitmap = Bitmap.createBitmap(this.iconWidth, this.iconHeight, Bitmap.Config.ARGB_8888);
                icon.draw(new Canvas(bitmap));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                // Flag 2 is Base64.NO_WRAP, so the encoded string has no line breaks.
                this.cachedIcon = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
            }
        }
        // Width and height are emitted only together with an icon.
        if (!this.cachedIcon.isEmpty()) {
            json.put("icon", this.cachedIcon);
            json.put("iconWidthPx", this.iconWidth);
            json.put("iconHeightPx", this.iconHeight);
        }
        return json;
    }
}

package main.java.bedrock;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * init must run before any other method here. Until then sDensity is 0, so getPx returns 0.
 */
public class Responsive {
    
    public static float sDensity;
    public static String sPackageName;
    
    public static void init(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
        sPackageName = context.getPackageName();
    }
    
    public static int getPx(int dimensionDp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values. Example:
        // 11 dp at density 1.5 gives 16.5 + 0.5, which becomes 17 px.
        return (int) (dimensionDp * sDensity + 0.5f);
    }
    
    /**
     * Set width and height of view
     */
    public static void setDimens(ImageView view, int dimensionDp) {
        int px = getPx(dimensionDp);
        
        // Only the existing params object is changed, so the new size applies at the next layout.
        // setDimensPx calls setLayoutParams, which also requests one.
        view.getLayoutParams().height = px;
        view.getLayoutParams().width = px;
    }
    
    public static void setDimensPx(ImageView view, int px) {
        
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        
        layoutParams.height = px;
        layoutParams.width = px;
        
        view.setLayoutParams(layoutParams);
    }
    
    /**
     * A non-null URL gets "_normal." replaced by the size, so "a_normal.png" with "bigger" gives
     * "a_bigger.png". A null URL gives a placeholder drawable URI, and an unknown size then
     * returns null.
     */
    public static String twitterGetImage(String url, String size) {
        if (url != null) {
            return url.replace("_normal.", "_" + size + ".");
        } else {
            if (size.equals("bigger")) {
                url = "drawable://" + R.drawable.placeholder_avatar_bigger;
            } else if (size.equals("normal")) {
                url = "drawable://" + R.drawable.placeholder_avatar_normal;
            } else if (size.equals("reasonably_small")) {
                url = "drawable://" + R.drawable.placeholder_avatar_reasonably_small;
            } else if (size.equals("mini")) {
                url = "drawable://" + R.drawable.placeholder_avatar_mini;
            }
            
            return url;
        }
    }
    
    /**
     * Small avatar: picks the image size for the screen density and
     * sizes the view to match.
     */
    public static String twitterAvatarSmall(String url, ImageView view) {
        String image_url;
        // Density exactly 3.0 takes the first branch and exactly 1.5 the second.
        if (sDensity > 2.9) {
            // xxhdpi and above
            image_url = twitterGetImage(url, "bigger");
            // These sizes are raw pixels, not dp, chosen to match the requested image size.
            setDimensPx(view, 73);
        } else if (sDensity > 1.4) {
            // hdpi and xhdpi
            image_url = twitterGetImage(url, "normal");
            setDimensPx(view, 48);
        } else {
            // mdpi and below
            image_url = twitterGetImage(url, "mini");
            setDimensPx(view, 24);
        }
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        return image_url;
    }
    
    /**
     * Avatar: picks the image size for the screen density and
     * sizes the view to match.
     */
    public static String twitterAvatar(String url, ImageView view) {
        String image_url;
        if (sDensity > 2.9) {
            // xxhdpi and above
            image_url = twitterGetImage(url, "reasonably_small");
            setDimensPx(view, 128);
        } else if (sDensity > 1.4) {
            // hdpi and xhdpi
            image_url = twitterGetImage(url, "bigger");
            setDimensPx(view, 73);
        } else {
            // mdpi and below
            image_url = twitterGetImage(url, "normal");
            setDimensPx(view, 48);
        }
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        return image_url;
    }
    
    /**
     * Big avatar: picks the image size for the screen density and
     * sizes the view to match.
     */
    public static String twitterAvatarBig(String url, ImageView view) {
        String image_url;
        // Here the largest image is used from density 2.0 up, one step earlier than in
        // twitterAvatar.
        if (sDensity > 1.9) {
            // xhdpi and above
            image_url = twitterGetImage(url, "reasonably_small");
            setDimensPx(view, 128);
        } else if (sDensity > 1.4) {
            // hdpi
            image_url = twitterGetImage(url, "bigger");
            setDimensPx(view, 73);
        } else {
            // mdpi and below
            image_url = twitterGetImage(url, "normal");
            setDimensPx(view, 48);
        }
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        return image_url;
    }
}

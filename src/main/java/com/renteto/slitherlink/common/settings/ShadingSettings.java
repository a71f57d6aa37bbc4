/*
 * Static checks on the mode stored in AppInfo.shadingMode, which answer whether shading is smart,
 * switched off or has tentative shades.
 */
package com.renteto.slitherlink.common.settings;

import com.renteto.slitherlink.common.ActivityGameSettings.ShadingMode;
import com.renteto.slitherlink.common.AppInfo;

/**
 * Reads the shading rules from AppInfo.shadingMode, the mode the play screen chose.
 */
public final class ShadingSettings {
    public static boolean isSmartShading() {
        return AppInfo.shadingMode == ShadingMode.SHADING_SMART_2COLOR
                || AppInfo.shadingMode == ShadingMode.SHADING_SMART_4COLOR;
    }

    public static boolean isShadingDisabled() {
        // Only SHADING_DISABLED has zero colours, so only that mode counts as disabled.
        return AppInfo.shadingMode.isDisabled();
    }

    public static boolean isTentativeEnabled() {
        // Only the two four-colour modes carry the tentative shades.
        return AppInfo.shadingMode == ShadingMode.SHADING_SMART_4COLOR
                || AppInfo.shadingMode == ShadingMode.SHADING_PLAIN_4COLOR;
    }
}

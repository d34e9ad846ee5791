package com.cydevia.lagulinkinpark;

import android.content.Context;

final class AudioDefaults {
    private AudioDefaults() {}

    /** The title shared when no track can be described: the app's name. */
    static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    static String getDefaultTitle(Context context, int titleId) {
        return context.getString(titleId != -1 ? titleId : getDefaultTitleId(context));
    }
}

// Stand-in for the ad SDK's ClickListener: a View.OnClickListener that passes each click on to
// onPlayClick.
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        onPlayClick(view);
    }

    protected abstract void onPlayClick(View view);
}

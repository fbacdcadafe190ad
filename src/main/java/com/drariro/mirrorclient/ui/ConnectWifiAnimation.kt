/*
 * Loops the Wi-Fi connect animation without end while searching is true, starting it if idle.
 * Setting searching to false sets repeatCount to 0, so no further repeats are scheduled.
 */
package com.drariro.mirrorclient.ui

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.drariro.mirrorclient.R

class ConnectWifiAnimation (view: LottieAnimationView) :
    ConnectAnimation (view, R.raw.anim_connect_wifi)
{
    var searching = false
        set (searching)
        {
            if (searching)
            {
                view.repeatCount = LottieDrawable.INFINITE
                if (!view.isAnimating) view.playAnimation ()
            }
            else
                view.repeatCount = 0
            field = searching
        }
}

/*
 * Overrides nothing, so every callback is the base adapter's empty one.
 */
package com.cyreto.android3

import android.animation.AnimatorListenerAdapter

class ShowRaffleListAnimatorListener: AnimatorListenerAdapter() {
}

/*
 * Picks a column count by device type and stores the grid layout manager and the pot RecyclerView
 * on the activity. It then attaches a new adapter over the activity's pot list.
 */
package com.cyreto.android3

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.cyreto.android3.helpers.CyreToHelper

class PotLayoutRunnable(private val outer: PotSignalListener): Runnable {

    override fun run() {
        outer.activity.potLayoutManager =
        if (CyreToHelper.isTablet(outer.activity)) {
            GridLayoutManager(outer.activity, 3)
        } else {
            GridLayoutManager(outer.activity, 2)
        }
        outer.activity.potBoard = outer.activity.findViewById<View>(R.id.potWinningsGrid) as RecyclerView
        outer.activity.potBoard.setLayoutManager(outer.activity.potLayoutManager)
        val adapter = GameActivity.PotAdapter(outer.activity.potList)
        outer.activity.potBoard.setAdapter(adapter)
    }

}

/*
 * Callbacks for a list row, one for a click and one for a download request, each given the row
 * view and position.
 */
package com.cydedex.listeners;

import android.view.View;

public interface OnItemClickListener {
    void OnItemClick(View view, int position);

    void OnItemDownload(View view, int position);
}

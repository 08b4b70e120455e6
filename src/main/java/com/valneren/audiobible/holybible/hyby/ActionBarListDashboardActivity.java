/*
 * Abstract DashboardActivity that must also handle list item clicks, and adds nothing else.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
        AdapterView.OnItemClickListener {

}

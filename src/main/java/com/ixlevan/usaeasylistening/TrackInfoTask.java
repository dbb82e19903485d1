package com.ixlevan.usaeasylistening;

import android.os.AsyncTask;

/**
 * A background fetch of the track info that the info dialog shows.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

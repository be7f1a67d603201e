package fun.norletro.andanylo;

import android.content.Context;

import java.util.ArrayList;

import androidx.loader.content.AsyncTaskLoader;

public abstract class ListResultLoader extends AsyncTaskLoader {

    public ListResultLoader(Context context) {
        super(context);
    }

    // Results from this loader are always lists; hand them on as such.
    @Override
    public void deliverResult(Object data) {
        // The cast throws ClassCastException when a result is not an ArrayList; null passes
        // through unchanged.
        deliverListResult((ArrayList) data);
    }

    @Override
    protected void onStartLoading() {
        // Starting always forces a fresh load; no cached result is reused.
        forceLoad();
    }

    public void deliverListResult(ArrayList data) {
        super.deliverResult(data);
    }

}

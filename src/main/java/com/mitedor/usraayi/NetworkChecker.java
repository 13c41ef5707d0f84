package com.mitedor.usraayi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks for callers that have no context at hand. AudioCacheService.onCreate
 * hands it the application context; before that there is no network as far as it knows.
 */
public final class NetworkChecker
{
    /**
     * volatile, so a context set on the main thread is seen by worker threads that check the
     * network.
     */
    private static volatile Context context;

    private NetworkChecker()
    {
    }

    public static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    static Context getContext()
    {
        return context;
    }

    public static boolean isAvailable()
    {
        final ConnectivityManager manager = getConnectivityManager();

        if (manager == null)
        {
            return false;
        }

        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads that start by themselves (queued tracks) wait for a network that is not metered,
     * so they do not spend the user's mobile data.
     */
    public static boolean isDownloadAllowed()
    {
        final ConnectivityManager manager = getConnectivityManager();
        // Both checks read the same active network. With none, or with no context, downloads are
        // refused.
        return manager != null && isAvailable() && !manager.isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager()
    {
        final Context current = context;
        // Before setContext has run there is no manager, so both checks answer false.
        return current != null ? (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}

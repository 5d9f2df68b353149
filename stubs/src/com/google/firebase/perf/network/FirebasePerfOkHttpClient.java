// Stand-in for Firebase Performance's OkHttp wrapper: the served release is built with Kotlin 2,
// which this compiler can't read. It measures nothing and hands the call to OkHttp.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) { call.enqueue(callback); }
}

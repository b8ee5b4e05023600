/*
 * Retrofit interface whose single call fetches the raw body of a full URL as an Rx Observable.
 */
package com.yk.cordova.plugin.bigimg;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 网络请求API
 */
public interface ApiService {

    @GET
    Observable<ResponseBody> downLoadImage(@Url String urlPath);
}

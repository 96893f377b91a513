/*
 * Builds one Retrofit REST client for the API server and keeps it in a static field for the whole
 * app. init reads the endpoint from the api_url resource and installs an interceptor that stamps
 * each request with the device id, the platform and, when present, the auth token; getApi then
 * hands out the same proxy until init runs again. The Api interface maps each server route to a
 * method: the ones taking a Callback run in the background and report back through it, while the
 * one returning Response blocks its caller.
 */
package com.jalvelin;

import android.content.Context;

import com.jalvelin.models.Account;
import com.jalvelin.models.HistoryItems;
import com.jalvelin.models.RelationshipItems;
import com.jalvelin.models.StatusItems;
import com.jalvelin.models.UserItems;

import main.java.bedrock.Consts;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The client for the app's API server. Every request carries the device id, the platform and,
 * once signed in, the auth token.
 */
public class Client {

	/**
	 * Null until init has run; each later init call replaces it whole.
	 */
	private static Api sApi;

	public static Api getApi() {
		return sApi;
	}

	/**
	 * The interceptor keeps the deviceId and authToken it was built with, so a new token only
	 * reaches requests after another init.
	 */
	public static void init(Context context, final String deviceId, final String authToken) {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(context.getResources().getString(R.string.api_url))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// String.valueOf sends a null id as the text "null", so this header is on
						// every request.
						request.addHeader("X-Device-Id", String.valueOf(deviceId));
						request.addHeader("X-Platform", Consts.API_PLATFORM);
						// Before sign-in the token is null and the header is left off.
						if (authToken != null) {
							request.addHeader("X-Auth-Token", authToken);
						}
					}
				})
				.build();
		sApi = restAdapter.create(Api.class);
	}

	public interface Api {

		@GET("/accounts/{account_id}")
		void account(@Path("account_id") long accountId, Callback<Account> callback);

		/**
		 * relationship is a path segment naming the list, such as "buddies"; offset and count page
		 * through it.
		 */
		@GET("/accounts/{account_id}/{relationship}")
		void relationship(@Path("account_id") long accountId, @Path("relationship") String relationship,
				@Query("offset") int offset, @Query("count") int count, Callback<RelationshipItems> callback);

		@FormUrlEncoded
		@POST("/accounts/{account_id}/{relationship}/toggle")
		void toggleFollow(@Path("account_id") long accountId, @Path("relationship") String relationship,
				@Field("user_id") long userId, Callback<Account> callback);

		@FormUrlEncoded
		@POST("/accounts/{account_id}/{relationship}/move")
		void move(@Path("account_id") long accountId, @Path("relationship") String relationship,
				@Field("user_id") long userId, @Field("position") int position, Callback<Object> callback);

		@FormUrlEncoded
		@POST("/accounts/{account_id}/tweet")
		void tweetIt(@Path("account_id") long accountId, @Field("relationship") String relationship,
				Callback<Object> callback);

		/**
		 * History pages by cursor rather than by offset.
		 */
		@GET("/accounts/{account_id}/history")
		void history(@Path("account_id") long accountId, @Query("cursor") long cursor,
				@Query("count") int count, Callback<HistoryItems> callback);

		@FormUrlEncoded
		@POST("/accounts/{account_id}/history/toggle")
		void toggleHistory(@Path("account_id") long accountId, @Field("user_id") long userId,
				@Field("follow") boolean follow, Callback<Account> callback);

		@FormUrlEncoded
		@POST("/accounts/{account_id}/notifications")
		void updateNotifications(@Path("account_id") long accountId,
				@Field("notifications") boolean notifications, Callback<Object> callback);

		@GET("/accounts/{account_id}/users/{user_id}/tweets")
		void loadTweets(@Path("account_id") long accountId, @Query("relationship") String relationship,
				@Path("user_id") long userId, @Query("cursor") long cursor, Callback<StatusItems> callback);

		@GET("/accounts/{account_id}/users/{user_id}/followers")
		void loadFollowers(@Path("account_id") long accountId, @Query("relationship") String relationship,
				@Path("user_id") long userId, @Query("cursor") long cursor, Callback<UserItems> callback);

		@GET("/accounts/{account_id}/users/{user_id}/friends")
		void loadFriends(@Path("account_id") long accountId, @Query("relationship") String relationship,
				@Path("user_id") long userId, @Query("cursor") long cursor, Callback<UserItems> callback);

		/**
		 * The only synchronous call: it returns the raw Response and blocks the calling thread, so
		 * it belongs off the main thread.
		 */
		@FormUrlEncoded
		@POST("/subscriptions")
		Response upgradeSubscriptionSync(@Field("purchase_data") String purchaseData,
				@Field("signature") String signature);

		@FormUrlEncoded
		@POST("/device")
		void registerDevice(@Field("registration_id") String registrationId, Callback<Object> callback);

		@DELETE("/device")
		void unregisterDevice(Callback<Object> callback);
	}
}

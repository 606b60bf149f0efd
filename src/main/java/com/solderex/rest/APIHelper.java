/*
 * Declares the app's REST endpoints as Retrofit methods, each returning a Call that the caller
 * enqueues or executes, and builds the service through create. create hands the application
 * context to Holder.get, which keeps one service in static fields and builds a new one when none
 * exists, when the API address has changed or when the context differs. Each build adds the stored
 * token to outgoing requests through an OkHttp interceptor. Each build also converts bodies with a
 * Gson that writes dates as yyyy-MM-dd HH:mm:ss and leaves out fields marked not to serialize.
 */
package com.solderex.rest;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.solderex.entities.Card;
import com.solderex.entities.Device;
import com.solderex.entities.Guarantor;
import com.solderex.entities.PersonEvent;
import com.solderex.entities.Project;
import com.solderex.entities.Request;
import com.solderex.entities.Task;
import com.solderex.entities.User;
import com.solderex.entities.helpers.GuarantorshipUser;
import com.solderex.entities.market.ProductInfo;
import com.solderex.rest.achievement.AchievementResponse;
import com.solderex.rest.achievement.StatsResponse;
import com.solderex.rest.auth.ParamAuthEmail;
import com.solderex.rest.auth.ParamAuthSocial;
import com.solderex.rest.auth.ResponseAuth;
import com.solderex.rest.guarantor.BalanceResponse;
import com.solderex.rest.guarantor.GuarantorshipResponse;
import com.solderex.rest.guarantor.ParamGuarantor;
import com.solderex.rest.guarantor.ParamMessage;
import com.solderex.rest.guarantor.ParamWhip;
import com.solderex.rest.guarantor.ProgressResponse;
import com.solderex.rest.guarantor.PublicTaskMyResponse;
import com.solderex.rest.guarantor.PublicTaskOthersResponse;
import com.solderex.rest.leaderboard.LeaderboardResponse;
import com.solderex.rest.market.ParamOrder;
import com.solderex.rest.market.ParamProduct;
import com.solderex.rest.market.ResponseOrderId;
import com.solderex.rest.tasks.ParamSetTaskPublic;
import com.solderex.rest.tasks.ResponseDeleted;
import com.solderex.rest.tasks.ResponseProjectId;
import com.solderex.rest.tasks.ResponseTaskComplete;
import com.solderex.rest.tasks.ResponseTaskId;
import com.solderex.rest.tasks.ResponseUpdated;
import com.solderex.rest.utils.ExperienceResponse;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.Prefs;
import com.solderex.util.AppConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The server API. Every call carries "Authorization: Bearer &lt;token&gt;" once a token is stored;
 * the base address is {@link AppConfig#apiUrl}.
 */
public interface APIHelper {

    // Auth and user

    @POST("auth/login")
    Call<ResponseAuth> authLogin(@Body ParamAuthEmail param);

    /**
     * Takes the same ParamAuthEmail as authLogin and answers with the same ResponseAuth.
     */
    @POST("auth/register")
    Call<ResponseAuth> authRegister(@Body ParamAuthEmail param);

    /**
     * Sign-in with the data in ParamAuthSocial; the answer is a ResponseAuth, like the email
     * sign-ins.
     */
    @POST("auth/social")
    Call<ResponseAuth> authSocial(@Body ParamAuthSocial param);

    /**
     * Asks the server to mail a reset code to param.email.
     */
    @POST("auth/restore")
    Call<Void> authRestore(@Body ParamAuthEmail param);

    /**
     * Sets param.password on the account the code was sent for.
     */
    @POST("auth/reset/{code}")
    Call<Void> authReset(@Path("code") String code, @Body ParamAuthEmail param);

    /**
     * With Call<Void> any response body is discarded; only the status code tells the outcome.
     */
    @POST("auth/logout")
    Call<Void> authLogout();

    @PUT("auth/profile")
    Call<ResponseUpdated> meUpdate(@Body User user);

    @POST("user/terms")
    Call<Void> userTerms();

    /**
     * Registers the device; the answer holds the token to use from then on.
     */
    @POST("user/device")
    Call<ResponseAuth> userDevice(@Body Device device);

    @GET("user/me")
    Call<User> userMe();

    /**
     * The image arrives as a raw ResponseBody, which the caller must read or close.
     */
    @GET("user/me/photo")
    Call<ResponseBody> mePhoto();

    /**
     * Same path as the GET above but a POST with a multipart body; avatar is a single part that
     * the caller builds with its name and media type.
     */
    @Multipart
    @POST("user/me/photo")
    Call<ResponseBody> mePhoto(@Part MultipartBody.Part avatar);

    @GET("users/{id}")
    Call<User> userGet(@Path("id") long id);

    @GET("users/{id}/photo")
    Call<ResponseBody> userPhoto(@Path("id") long userId);

    // Tasks and projects

    @GET("tasks")
    Call<ListResponse<Task>> tasksGet(@Query("page") int page);

    /**
     * Tasks whose dateBegin lies from dateBegin to dateEnd (yyyy-MM-dd, both included).
     */
    @GET("tasks")
    Call<ListResponse<Task>> tasksPeriodGet(@Query("dateBegin") String dateBegin, @Query("dateEnd") String dateEnd, @Query("page") int page);

    @GET("tasks/{id}")
    Call<Task> taskGet(@Path("id") long id);

    @POST("tasks")
    Call<ResponseTaskId> taskCreate(@Body Task task);

    /**
     * id is a boxed Long, and Retrofit refuses a null path value, so the task must already have a
     * server id.
     */
    @PUT("tasks/{id}")
    Call<ResponseUpdated> taskEdit(@Path("id") Long id, @Body Task task);

    @DELETE("tasks/{id}")
    Call<ResponseDeleted> taskDelete(@Path("id") Long id);

    /**
     * complete and reopen answer with the same ResponseTaskComplete type.
     */
    @POST("tasks/{id}/complete")
    Call<ResponseTaskComplete> taskComplete(@Path("id") Long id);

    @POST("tasks/{id}/reopen")
    Call<ResponseTaskComplete> taskReopen(@Path("id") Long id);

    /**
     * Sends ParamSetTaskPublic as the JSON body; nothing is read back.
     */
    @PUT("tasks/{id}/public")
    Call<Void> taskSetPublic(@Path("id") Long id, @Body ParamSetTaskPublic param);

    /**
     * The user's own public tasks with their guarantor and open request count.
     */
    @GET("tasks/owner")
    Call<ListResponse<GuarantorshipUser>> tasksOwnerGet(@Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * Public tasks of other users that still look for a guarantor; languages is a comma list.
     */
    @GET("tasks/public")
    Call<ListResponse<PublicTaskOthersResponse>> tasksPublicGet(@Query("page") int page, @Query("pageSize") int pageSize, @Query("languages") String languages);

    @POST("projects")
    Call<ResponseProjectId> projectCreate(@Body Project project);

    @PUT("projects/{id}")
    Call<ResponseUpdated> projectEdit(@Path("id") Long id, @Body Project project);

    @DELETE("projects/{id}")
    Call<ResponseDeleted> projectDelete(@Path("id") Long id);

    // Guarantors, requests and whips

    /**
     * filter is the JSON form of UserFilter.
     */
    @GET("guarantors")
    Call<ListResponse<Guarantor>> guarantorsGet(@Query("page") int page, @Query("pageSize") int pageSize, @Query("filter") String filter);

    /**
     * Asks param.guarantorId to vouch for param.taskId; costs one card.
     */
    @POST("guarantor/request")
    Call<ExperienceResponse> guarantorGetForTask(@Body ParamGuarantor param);

    /**
     * Offers to vouch for another user's public task param.taskId.
     */
    @POST("guarantor/request/become")
    Call<ExperienceResponse> guarantorBecomeForTask(@Body ParamGuarantor param);

    @GET("guarantor/tasks/{taskId}")
    Call<PublicTaskMyResponse> guarantorGetPublicTask(@Path("taskId") Long taskId);

    /**
     * Paged by page only, without the pageSize that guarantorsGet takes.
     */
    @GET("guarantor/tasks/{taskId}/requests")
    Call<ListResponse<Request>> guarantorMyTaskGuarantorRequests(@Path("taskId") Long taskId, @Query("page") int page);

    /**
     * requestId is a primitive long here and in guarantorDecline, so it cannot be null, unlike the
     * boxed id of guarantorCancel.
     */
    @POST("guarantor/request/{id}/accept")
    Call<Void> guarantorAccept(@Path("id") long requestId);

    @POST("guarantor/request/{id}/decline")
    Call<Void> guarantorDecline(@Path("id") long requestId);

    @POST("guarantor/request/{id}/cancel")
    Call<Void> guarantorCancel(@Path("id") Long requestId);

    @GET("guarantor/guarantorships/{taskId}")
    Call<GuarantorshipResponse> guarantorshipGet(@Path("taskId") long taskId);

    @GET("cards")
    Call<ListResponse<Card>> cardsGet(@Query("page") int page);

    @GET("cards/{id}/image")
    Call<ResponseBody> cardImage(@Path("id") long id);

    /**
     * The guarantorship id is boxed here, while guarantorshipWhipThank takes a primitive whip id.
     */
    @POST("guarantor/whip/{guarantorshipId}")
    Call<ExperienceResponse> guarantorshipWhip(@Path("guarantorshipId") Long guarantorshipId, @Body ParamWhip param);

    @POST("guarantor/whip/{whipId}/thank")
    Call<ExperienceResponse> guarantorshipWhipThank(@Path("whipId") long whipId, @Body ParamMessage param);

    // Gamification and events

    @GET("gamification/progress")
    Call<ProgressResponse> gameficicationProgress();

    @GET("gamification/stats")
    Call<StatsResponse> stats();

    @GET("titles/{id}/image")
    Call<ResponseBody> titleImage(@Path("id") Long titleId);

    @GET("achievements")
    Call<ListResponse<AchievementResponse>> achievements(@Query("page") int page, @Query("pageSize") int pageSize);

    @GET("achievements/{id}/image")
    Call<ResponseBody> achievementImage(@Path("id") Long id);

    /**
     * filter is JSON with dateBegin and dateEnd (yyyy-MM-dd).
     */
    @GET("leaderboard")
    Call<LeaderboardResponse> leaderboard(@Query("filter") String filter, @Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * Overload without filters: neither primary nor unread goes into the query.
     */
    @GET("events")
    Call<ListResponse<PersonEvent>> personEvents(@Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * primary and unread set to 1 keep only primary and only unread events.
     */
    @GET("events")
    Call<ListResponse<PersonEvent>> personEvents(@Query("page") int page, @Query("pageSize") int pageSize, @Query("primary") int primary, @Query("unread") int unread);

    @GET("events/persons/{personId}")
    Call<ListResponse<PersonEvent>> personEventsForPerson(@Path("personId") Long personId, @Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * eventId is a boxed Long; like the other Long path ids, a null one is refused by Retrofit.
     */
    @POST("events/{id}/read")
    Call<Void> readEvent(@Path("id") Long eventId);

    @POST("events/persons/{personId}/read")
    Call<Void> readAllEventsForPerson(@Path("personId") Long personId);

    // Market

    @GET("market/balance")
    Call<BalanceResponse> balance();

    /**
     * Items come as ProductInfo, whose getId is the nested product's id.
     */
    @GET("market/products")
    Call<ListResponse<ProductInfo>> marketProducts(@Query("page") int page, @Query("pageSize") int pageSize);

    @GET("market/products/{id}/image")
    Call<ResponseBody> productImage(@Path("id") long productId);

    @POST("market/order/create")
    Call<ResponseOrderId> orderBegin(@Body ParamProduct param);

    /**
     * Sends ParamOrder as the JSON body; the answer has no content to read.
     */
    @POST("market/order/complete")
    Call<Void> orderComplete(@Body ParamOrder param);

    /**
     * Returns the service for the current {@link AppConfig#apiUrl}. One instance is kept and
     * built again when the address or the application changes.
     */
    static APIHelper create(Context context) {
        // Passing the application context maps every caller, whatever its Context, to the same
        // cached instance; an activity context would differ from screen to screen and force a
        // rebuild each time.
        return Holder.get(context.getApplicationContext());
    }

    /**
     * Holds the cached service.
     */
    final class Holder {
        /**
         * Shared across threads; read and written only inside the synchronized get.
         */
        private static APIHelper service;
        /**
         * The apiUrl the cached service was built with; each get compares it to notice a change of
         * address.
         */
        private static String serviceUrl;
        /**
         * The context the cached service was built with; its interceptor reads the token through
         * this context.
         */
        private static Context serviceContext;

        /**
         * Holds only static state, so no instance is ever made.
         */
        private Holder() {
        }

        /**
         * Synchronized so that two threads calling at once cannot both build a service, or see
         * service and serviceUrl from different builds.
         */
        static synchronized APIHelper get(final Context context) {
            // Rebuilds when nothing is cached, when AppConfig.apiUrl no longer equals the address
            // of the last build, or when another context object is passed. For example, after
            // apiUrl is switched to another server, the next call builds a fresh client and
            // converter.
            if (service == null || !AppConfig.apiUrl.equals(serviceUrl) || context != serviceContext) {
                // Each build gets a new OkHttpClient; the old service keeps its own client and is
                // no longer returned.
                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                // Requests are immutable, so a changed copy is built when a token
                                // has to be added.
                                okhttp3.Request request = chain.request();
                                // The token is read on every call, so a sign-in takes effect at once.
                                String token = Prefs.getToken(context);
                                // With a null or empty token the request goes out unchanged, so
                                // calls made before sign-in carry no header.
                                if (token != null && !token.isEmpty()) {
                                    // header replaces any Authorization value already on the
                                    // request rather than adding a second one.
                                    request = request.newBuilder()
                                            .header("Authorization", "Bearer " + token)
                                            .build();
                                }
                                // Sends the request, with or without the header, and hands the
                                // server's response back to Retrofit.
                                return chain.proceed(request);
                            }
                        })
                        .build();
                // The date format applies both when writing and when reading Date fields.
                Gson gson = new GsonBuilder()
                        // Dates travel as strings; this covers any java.util.Date field.
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        // Fields marked @Expose(serialize = false), such as syncChanges, are not sent.
                        .addSerializationExclusionStrategy(new ExclusionStrategy() {
                            // Applies to serialization only, so such fields are still filled from
                            // the server's JSON.
                            @Override
                            public boolean shouldSkipField(FieldAttributes f) {
                                // A field with no @Expose, or with serialize left true, is written
                                // normally; only an explicit serialize = false drops it.
                                Expose expose = f.getAnnotation(Expose.class);
                                return expose != null && !expose.serialize();
                            }

                            @Override
                            public boolean shouldSkipClass(Class<?> clazz) {
                                // No whole class is skipped; exclusion works field by field.
                                return false;
                            }
                        })
                        .create();
                // Retrofit requires the base URL to end with a slash; the endpoint paths above
                // have no leading slash, so they resolve under that base path rather than at the
                // host root.
                service = new Retrofit.Builder()
                        .baseUrl(AppConfig.apiUrl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()
                        .create(APIHelper.class);
                // Recorded only after the build has succeeded, so a build that throws leaves the
                // old values and is tried again on the next call.
                serviceUrl = AppConfig.apiUrl;
                serviceContext = context;
            }
            // Every caller gets the same instance until the next rebuild; calls already made on an
            // older instance still run on its client.
            return service;
        }
    }
}

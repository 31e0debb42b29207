/*
 * Keeps the client's session state in static fields and builds each request sent to the REST
 * service under BaseUrl. Init fills the device fields and SetPassword stores the hashed password.
 * Most request methods then add the user name, a fresh nonce/created/password set from
 * MakePassword and usually the device id, and hand the URL to an HttpAsyncTask together with the
 * caller's callback. OnData copies known response types into the Global fields that screens and
 * adapters read, and ResetData empties them again. The ChannelList overload with flags serves the
 * stored channel list until the earliest stored showtime end has passed.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ChannelListResponse;
import com.zalvovo.strmobiltv.networking.CheckDeviceRegistrationResponse;
import com.zalvovo.strmobiltv.networking.DeleteDeviceRegistrationResponse;
import com.zalvovo.strmobiltv.networking.EPGListResponse;
import com.zalvovo.strmobiltv.networking.HttpAsyncTask;
import com.zalvovo.strmobiltv.networking.LoginResponse;
import com.zalvovo.strmobiltv.networking.NewsResponse;
import com.zalvovo.strmobiltv.networking.OTTDevice;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.PopularsListRadioResponse;
import com.zalvovo.strmobiltv.networking.PopularsListResponse;
import com.zalvovo.strmobiltv.networking.Profile;
import com.zalvovo.strmobiltv.networking.ProfileResponse;
import com.zalvovo.strmobiltv.networking.RadioListResponse;
import com.zalvovo.strmobiltv.networking.RegisterDeviceResponse;
import com.zalvovo.strmobiltv.networking.StartSessionResponse;
import com.zalvovo.strmobiltv.networking.TokenMsg;
import com.zalvovo.strmobiltv.networking.VODGroup;
import com.zalvovo.strmobiltv.networking.VODListResponse;
import com.zalvovo.strmobiltv.networking.VODListShowsResponse;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;


public class ClientMgr
{
    public static String BaseUrl = "https://api.example:8181/clientconnector/rest";
    /**
     * DUID stays "1" until Init replaces it, and Init switches DeviceTypeCode to the tablet code
     * on large screens.
     */
    public static String DUID = "1", Username = "", Password = "", DeviceName = "", DeviceTypeCode = "OTT_PHONE_ANDROID", DeviceDefaultName = "", DeviceSwVersion = "", DeviceVendor = "", DeviceModel = "", DeviceLang = "";
    /**
     * ServerMobileData is overwritten from every LoginResponse passed to OnData.
     */
    public static boolean ServerMobileData = true, MobileData = true, VODRights = false, IsTablet = false, HardwareAccelerated = false;
    public static int PasswordLength = 0;
    public static LoginResponse GlobalLoginResponse;
    public static Profile GlobalProfile;
    /**
     * Kept as a resizable ArrayList because DeviceListAdapter removes entries from it directly.
     */
    public static ArrayList<OTTDevice> GlobalDevices = new ArrayList<OTTDevice>();
    /**
     * The arrays start empty rather than null, so readers can take length or iterate before any
     * response has arrived; ResetData restores this state.
     */
    public static Channel[] GlobalPopularsChannels = new Channel[0], GlobalPopularsRadios = new Channel[0], GlobalChannels = new Channel[0], GlobalRadioChannels = new Channel[0];
    public static VODGroup[] GlobalVODGroups = new VODGroup[0];
    public static String Version = "1.6 (7)";
    public static String StreamQuality = "";
    public static Activity CurrentActivity;
    /**
     * Earliest showtime end seen so far. While it is null, the cached ChannelList overload always
     * fetches.
     */
    static Date GlobalChannelExpireDate;
    /**
     * Returned as is by the cached ChannelList overload when no reload is needed.
     */
    static ChannelListResponse GlobalChannelListResponse;
    
    /**
     * A null argument and types not listed below are ignored, so the stored state only changes for
     * the known response classes.
     */
    public static <T> void OnData(T data)
    {
        if(data == null)
            return;
        if(data instanceof LoginResponse)
        {
            GlobalLoginResponse = (LoginResponse) data;
            ServerMobileData = GlobalLoginResponse.mobileData;
        }
        else if(data instanceof ProfileResponse)
        {
            GlobalProfile = ((ProfileResponse)data).profile;
            // Arrays.asList gives a fixed-size view, so it is wrapped in a new ArrayList to allow
            // remove calls.
            GlobalDevices = new ArrayList<OTTDevice>(Arrays.asList(GlobalProfile.ottDevices));
        }
        else if(data instanceof PopularsListResponse)
            GlobalPopularsChannels = ((PopularsListResponse)data).channels;
        else if(data instanceof PopularsListRadioResponse)
            GlobalPopularsRadios = ((PopularsListRadioResponse)data).channels;
        else if(data instanceof ChannelListResponse)
        {
            // The whole response is kept as well as its channels, so a cached ChannelList call can
            // return it later.
            GlobalChannels = (GlobalChannelListResponse = (ChannelListResponse)data).channels;
            // the cached channel list expires with the earliest ending current showtime
            for(Channel channel : GlobalChannels)
                if(channel.showtimes != null && channel.showtimes.length > 0)
                {
                    Date ed = channel.showtimes[0].getEndDate();
                    // Only the first showtime of each channel is compared, and the field only ever
                    // moves earlier here; ResetData is what sets it back to null.
                    if(GlobalChannelExpireDate == null || ed.before(GlobalChannelExpireDate))
                        GlobalChannelExpireDate = ed;
                }
        }
        else if(data instanceof RadioListResponse)
            GlobalRadioChannels = ((RadioListResponse)data).channels;
        else if(data instanceof VODListResponse)
            GlobalVODGroups = ((VODListResponse)data).vodGroups;
    }
    
    /**
     * Clears the server data and the channel expiry, but leaves the credentials, device fields and
     * GlobalChannelListResponse as they are.
     */
    public static void ResetData()
    {
        GlobalLoginResponse = null;
        GlobalProfile = null;
        GlobalDevices = new ArrayList<OTTDevice>();
        GlobalPopularsChannels = new Channel[0];
        GlobalPopularsRadios = new Channel[0];
        GlobalChannels = new Channel[0];
        GlobalChannelExpireDate = null;
        GlobalRadioChannels = new Channel[0];
        GlobalVODGroups = new VODGroup[0];
    }
    
    /**
     * Needs an Activity only for its resources and content resolver; it should run before any
     * request, or DUID and the device fields keep their defaults.
     */
    public static void Init(Activity activity)
    {
        // Masking keeps only the size bits, so both the large (3) and xlarge (4) size classes
        // count as a tablet, while normal (2) does not.
        IsTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        DUID = "A_" + androidId;
        if(IsTablet)
            DeviceTypeCode = "OTT_TABLET_ANDROID";
        DeviceModel = Build.MODEL;
        DeviceSwVersion = Build.VERSION.RELEASE;
        DeviceVendor = Build.MANUFACTURER;
        DeviceDefaultName = Build.MANUFACTURER + " " + Build.MODEL;
        DeviceLang = Locale.getDefault().getLanguage();
    }
    
    public static void Login(OnReceiveData<LoginResponse> cb)
    {
        // MakePassword() returns a fragment that starts with "&nonce=", so it is added right after
        // the user name with no separator of its own.
        String url = BaseUrl + "/login?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&deviceTypeCode=" + URLEncode(DeviceTypeCode) + "&deviceSwVersion=" + URLEncode(DeviceSwVersion) + "&version=" + URLEncode(Version) + "&lang=" + URLEncode(DeviceLang);
        new HttpAsyncTask<LoginResponse>(LoginResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    public static void CheckDeviceRegistration(OnReceiveData<CheckDeviceRegistrationResponse> cb)
    {
        String url = BaseUrl + "/deviceRegistration/" + URLEncode(DUID) + "?username=" + URLEncode(Username) + MakePassword() + "&lang=" + URLEncode(DeviceLang);
        new HttpAsyncTask<CheckDeviceRegistrationResponse>(CheckDeviceRegistrationResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    public static void Profile(OnReceiveData<ProfileResponse> cb)
    {
        String url = BaseUrl + "/profile?username=" + URLEncode(Username) + MakePassword() + "&lang=" + URLEncode(DeviceLang);
        new HttpAsyncTask<ProfileResponse>(ProfileResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    public static void RegisterDevice(String deviceName, OnReceiveData<RegisterDeviceResponse> cb)
    {
        String url = BaseUrl + "/deviceRegistration";
        StringBuilder nonce = new StringBuilder(), created = new StringBuilder(), pwd = new StringBuilder();
        
        // This overload fills the builders with unencoded values, because they go into a JSON body
        // and not into a query string.
        MakePassword(nonce, created, pwd);
        
        // A null or empty name falls back to "manufacturer model" from Init.
        if(deviceName == null || deviceName.equals(""))
            deviceName = DeviceDefaultName;
        // escape the user-entered name and user name for the JSON body
        deviceName = deviceName.replace("\\", "\\\\").replace("\"", "\\\"");
        
        String postData = "{" +
                "\"username\": \"" + Username.replace("\\", "\\\\").replace("\"", "\\\"") + "\"," +
                "\"password\": \"" + String.valueOf(pwd) + "\"," +
                "\"nonce\": \"" + String.valueOf(nonce) + "\"," +
                "\"created\": \"" + String.valueOf(created) + "\"," +
                "\"deviceId\": \"" + DUID + "\"," +
                "\"deviceName\": \"" + deviceName + "\"," +
                "\"deviceHash\": \"" + DUID + "\"," +
                "\"deviceVendor\": \"" + DeviceVendor + "\"," +
                "\"deviceModel\": \"" + DeviceModel + "\"," +
                "\"deviceSwVersion\": \"" + DeviceSwVersion + "\"," +
                "\"deviceTypeCode\": \"" + DeviceTypeCode + "\"," +
                "\"lang\": \"" + DeviceLang + "\"" +
                "}";
        
        new HttpAsyncTask<RegisterDeviceResponse>(RegisterDeviceResponse.class, HttpAsyncTask.HttpMethod.Post, postData, cb).execute(url);
    }
    
    public static void DeleteDeviceRegistration(String deviceId, OnReceiveData<DeleteDeviceRegistrationResponse> cb)
    {
        String url = BaseUrl + "/deviceRegistration/" + URLEncode(deviceId) + "?username=" + URLEncode(Username) + MakePassword();
        new HttpAsyncTask<DeleteDeviceRegistrationResponse>(DeleteDeviceRegistrationResponse.class, HttpAsyncTask.HttpMethod.Delete, null, cb).execute(url);
    }
    
    public static void News(OnReceiveData<NewsResponse> cb)
    {
        String url = BaseUrl + "/news?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID);
        new HttpAsyncTask<NewsResponse>(NewsResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }

    /**
     * Sends no user name or password, only the device id and the token.
     */
    public static void RefreshToken(OnReceiveData<TokenMsg> cb, String token)
    {
        String url = BaseUrl + "/refreshToken?deviceId=" + URLEncode(DUID) + "&token=" + URLEncode(token);
        new HttpAsyncTask<TokenMsg>(TokenMsg.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    /**
     * Uses the same endpoint as PopularsListRadio; only the type parameter differs.
     */
    public static void PopularsList(OnReceiveData<PopularsListResponse> cb)
    {
        String url = BaseUrl + "/popularsList?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&type=tv";
        new HttpAsyncTask<PopularsListResponse>(PopularsListResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    public static void PopularsListRadio(OnReceiveData<PopularsListRadioResponse> cb)
    {
        String url = BaseUrl + "/popularsList?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&type=ra";
        new HttpAsyncTask<PopularsListRadioResponse>(PopularsListRadioResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }

    /**
     * Always fetches; the response reaches the cache only when it is passed to OnData.
     */
    public static void ChannelList(OnReceiveData<ChannelListResponse> cb)
    {
        String url = BaseUrl + "/channelList?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&showtimes=2";
        new HttpAsyncTask<ChannelListResponse>(ChannelListResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    public static void ChannelList(boolean forceReload, boolean forceCallback, OnReceiveData<ChannelListResponse> cb)
    {
        // A fetch happens when it is forced, when no expiry is known, or when the current time is
        // at or past the expiry. For example, with an expiry of 20:00, a call at 20:00 fetches and
        // a call at 19:59 does not.
        if(forceReload || GlobalChannelExpireDate == null || !new Date().before(GlobalChannelExpireDate))
        {
            String url = BaseUrl + "/channelList?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&showtimes=2";
            new HttpAsyncTask<ChannelListResponse>(ChannelListResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
        }
        else
        {
            // Without forceCallback, a cache hit calls nothing. With it, the callback runs at once
            // on the calling thread and gets the stored response.
            if(forceCallback && cb != null)
                cb.onReceive(GlobalChannelListResponse);
        }
    }
    
    /**
     * Uses the same channelList path as ChannelList, but with type=ra and no showtimes parameter.
     */
    public static void RadioList(OnReceiveData<RadioListResponse> cb)
    {
        String url = BaseUrl + "/channelList?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&type=ra";
        new HttpAsyncTask<RadioListResponse>(RadioListResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    /**
     * channelIds and day are appended as given. search is added URL-encoded, and only when it is
     * not null.
     */
    public static void EPGList(String channelIds, int day, String search, OnReceiveData<EPGListResponse> cb)
    {
        String url = BaseUrl + "/epg?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID) + "&channel_ids=" + channelIds + "&only_defined=1&day=" + day + "&full_day=1";
        if(search != null)
            url += "&search=" + URLEncode(search);
        new HttpAsyncTask<EPGListResponse>(EPGListResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    public static void VODList(OnReceiveData<VODListResponse> cb)
    {
        String url = BaseUrl + "/vod?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID);
        new HttpAsyncTask<VODListResponse>(VODListResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    /**
     * Each optional filter is added only when it is not null, and needEpisodes=true is always
     * added last.
     */
    public static void VODListShows(int groupId, Integer categId, Integer series, Integer season, String search, Integer page, Integer perPage, OnReceiveData<VODListShowsResponse> cb)
    {
        String url = BaseUrl + "/getVODShows/" + groupId + "?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID);
        if(search != null)
            url += "&search=" + URLEncode(search);
        if(categId != null)
            url += "&categId=" + categId;
        if(series != null)
            url += "&series=" + series;
        if(season != null)
            url += "&season=" + season;
        if(page != null)
            url += "&page=" + page;
        if(perPage != null)
            url += "&perPage=" + perPage;
        url += "&needEpisodes=true";
        new HttpAsyncTask<VODListShowsResponse>(VODListShowsResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    /**
     * Any mix of channel, showtime and VOD id may be given; a null id is simply left out of the
     * URL.
     */
    public static void StartSession(OnReceiveData<StartSessionResponse> cb, Integer channelId, Integer showtimeId, Integer vodId)
    {
        String url = BaseUrl + "/ottsession/startSessionNew?username=" + URLEncode(Username) + MakePassword() + "&deviceId=" + URLEncode(DUID);
        if(channelId != null)
            url += "&channel_id=" + channelId;
        if(showtimeId != null)
            url += "&showtimeId=" + showtimeId;
        if(vodId != null)
            url += "&vodId=" + vodId;
        new HttpAsyncTask<StartSessionResponse>(StartSessionResponse.class, HttpAsyncTask.HttpMethod.Get, null, cb).execute(url);
    }
    
    /**
     * Stores the Base64 MD5 digest of the UTF-8 password, not the password itself; if hashing
     * throws, the old Password value is kept.
     */
    public static void SetPassword(String password)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            Password = Base64.encodeToString(digest.digest(password.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The three builders are appended to, not cleared, so callers pass in fresh empty ones.
     */
    public static void MakePassword(StringBuilder n, StringBuilder c, StringBuilder p)
    {
        // nextInt gives 0 to 799999999; adding 100000000 shifts this to 100000000 through
        // 899999999.
        String nonce = String.valueOf(new SecureRandom().nextInt(800000000) + 100000000); // 9-digits
        String created = String.valueOf(System.currentTimeMillis() / 1000); // in seconds
        String pwd = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            // The proof is the Base64 SHA-1 of nonce, then created, then the stored MD5 hash
            // joined together. If hashing fails, pwd stays empty while nonce and created are still
            // filled in.
            pwd = Base64.encodeToString(digest.digest((nonce + created + Password).getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        n.append(nonce);
        c.append(created);
        p.append(pwd);
    }
    
    /**
     * On any exception, the stack trace is printed and null is returned; concatenated into a URL,
     * that null appears as the text "null".
     */
    public static String URLEncode(String data)
    {
        try
        {
            return URLEncoder.encode(data, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same digest as the builder overload, but returned as a ready query fragment. A new nonce and
     * timestamp are made on every call, so no two requests reuse them.
     */
    public static String MakePassword()
    {
        String nonce = String.valueOf(new SecureRandom().nextInt(800000000) + 100000000); // 9-digits
        String created = String.valueOf(System.currentTimeMillis() / 1000); // in seconds
        String pwd = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            pwd = Base64.encodeToString(digest.digest((nonce + created + Password).getBytes("UTF-8")), Base64.NO_WRAP);
            // Base64 output can contain '+', '/' and '=', which must be percent-encoded before
            // they go into a query string.
            pwd = URLEncoder.encode(pwd, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "&nonce=" + nonce + "&created=" + created + "&password=" + pwd;
    }
}

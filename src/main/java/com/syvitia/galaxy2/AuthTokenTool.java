/*
 * Drives Google sign-in and the binding of a guest account to a Google or Facebook login for the
 * GalaxyOnline2 activity. requestToken picks an account, directly when there is one and through a
 * dialog when there are several. getToken then fetches an OAuth token on a worker thread, and
 * useToken looks up the profile name before handing the token and name to the activity.
 * requestBindGoogle and bindGoogleAccount follow the same pattern, but send the token to the bind
 * endpoint and report through onRequestBindSuccess or onRequestBindError; bindFacebookAccount does
 * the same for a Facebook token. The flows share state through static fields (Email, BindId,
 * BindToken, BindEmail, token), so BindToken must be set before any bind request runs.
 */
package com.syvitia.galaxy2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenTool {
private static AuthTokenTool instance;
/**
 * Last token fetched by getToken or bindGoogleAccount; both flows write this one slot.
 */
private static String token = null;
private GalaxyOnline2 mActivity;
/**
 * Account name used by getToken; requestToken or the sign-in dialog sets it before the fetch
 * starts.
 */
public static String Email = null;
/**
 * Bind endpoint template: %1$s takes BindToken and %2$s the Google token, filled by String.format
 * in bindGoogleAccount.
 */
private static String IGG_BIND_GOOGLE =  "http://cgi.publisher.example:9000/public/GuestBind3rdByKey?access_key=%1$s&3rd_access_key=%2$s&s_type=GooglePlus&m_game_id=YOUR_GAME_ID";
/**
 * Same template for Facebook; bindFacebookAccount fills %1$s with BindToken and %2$s with the
 * Facebook token.
 */
private static String IGG_BIND_FACEBOOK =  "http://cgi.publisher.example:9000/public/GuestBind3rdByKey?access_key=%1$s&3rd_access_key=%2$s&s_type=Facebook&m_game_id=YOUR_GAME_ID";

/**
 * Set by requestBindGoogle or requestBindFacebook; BindToken later fills the access_key slot of
 * both bind URLs.
 */
public static String BindId;
public static String BindToken;
public static String BindEmail;

/**
 * Request code for the consent screen launched from a UserRecoverableAuthException in either token
 * fetch.
 */
public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;

/**
 * Builds the sign-in account picker. Picking an entry stores its name in Email and starts getToken
 * off the UI thread. Cancel clears mDialogIsShown and reports onGoogleLoginFailed(-1). Back
 * dismisses the dialog and reports onGuestLoginFailed.
 */
private Dialog onCreateDialog() {
    
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle("Select a Google account");
    AccountManager accountManager = AccountManager.get(mActivity);
    final Account[] accounts = accountManager.getAccountsByType("com.google");
    final int size = accounts.length;
    String[] names = new String[size];
    for (int i = 0; i < size; i++) {
        names[i] = accounts[i].name;
    }
    
    builder.setItems(names, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            // which indexes the same accounts array the names were copied from, so the positions
            // match.
            Email = accounts[which].name;
            AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
                protected Object doInBackground(Object... params)
                {
                    getToken();

                    return null;
                }
            };
            task.execute();
        }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mActivity.mDialogIsShown = false;

            mActivity.onGoogleLoginFailed(-1);
        }
    });
    
    builder.setOnKeyListener(new Dialog.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                mActivity.onGuestLoginFailed();
            }
            // Returning false leaves the key to default handling after the failure has been
            // reported.
            return false;
        }
    });

    return builder.create();
}

/**
 * Same picker as onCreateDialog, but for binding: the chosen name goes to BindEmail and
 * bindGoogleAccount runs at once. Cancel and Back both report onRequestBindError(-2).
 */
private Dialog onCreateBindDialog() {
    Log.d("hh", "onCreateBindDialog()");
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle("Select a Google account");
    AccountManager accountManager = AccountManager.get(mActivity);
    final Account[] accounts = accountManager.getAccountsByType("com.google");
    final int size = accounts.length;
    String[] names = new String[size];
    for (int i = 0; i < size; i++) {
        names[i] = accounts[i].name;
    }
    
    builder.setItems(names, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            BindEmail = accounts[which].name;
            bindGoogleAccount();
        }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            mActivity.mDialogIsShown = false;

            mActivity.onRequestBindError(-2);//cancel
        }
    });
    
    builder.setOnKeyListener(new Dialog.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                mActivity.onRequestBindError(-2);//cancel
            }
            return false;
        }
    });

    return builder.create();
}

/**
 * Lazily creates the single instance; the activity from the first call is kept and later arguments
 * are ignored.
 */
public static AuthTokenTool getInstance(GalaxyOnline2 activity) {
    if (instance == null) 
        instance = new AuthTokenTool(activity);
    return instance;
}
AuthTokenTool(GalaxyOnline2 activity) 
{
    mActivity = activity;
}

/**
 * Stores the caller's id and token for the later bind request, then shows the account picker. With
 * one account, its name is preselected in BindEmail but the picker is still shown. With no
 * account, onRequestBindError(-1) is reported.
 */
public void requestBindGoogle(String id, String iggToken) {
    Log.d("hh", "requestBindGoogle(), id=" + id);
    BindId = id;
    BindToken = iggToken;
    AccountManager manager = AccountManager.get(mActivity);
    Account[] accounts = manager.getAccountsByType("com.google");
    int size = accounts.length;
    String[] names = new String[size];
    for (int i = 0; i < size; i++) {
        names[i] = accounts[i].name;
    }
    
    //Test if account exist
    if((size == 1) && (names[0] != null)) {
        BindEmail = names[0];
        Log.i("hh", "requestBind(), only one Account");
        onCreateBindDialog().show();
    }
    else
        if ((size > 1) && (names[0] != null)) {
            Log.i("hh", "requestBind(), onCreateBindDialog().show()");
            onCreateBindDialog().show();
        } else
        {
            System.out.printf("requestBind Error, No account\n");
            
            mActivity.onRequestBindError(-1);
        }
}

/**
 * Stores the id and token, then runs GalaxyOnline2.facebookBind in a background task;
 * bindFacebookAccount is the step that sends a Facebook token to the bind endpoint.
 */
public void requestBindFacebook(String iggid, String iggToken) {
    Log.d("hh", "requestBindFacebook(), iggid=" + iggid);
    BindId = iggid;
    BindToken = iggToken;
    AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
        protected Object doInBackground(Object... params)
        {
            GalaxyOnline2.facebookBind();

            return null;
        }
    };
    task.execute();
    
}
/**
 * Chooses the account for sign-in. With exactly one Google account it sets Email and fetches the
 * token without asking. With several accounts it shows the picker, and with none it reports
 * onGuestLoginFailed.
 */
public void requestToken()
{
    AccountManager manager = AccountManager.get(mActivity);
    Account[] accounts = manager.getAccountsByType("com.google");
    int size = accounts.length;
    String[] names = new String[size];
    for (int i = 0; i < size; i++) {
        names[i] = accounts[i].name;
    }
    
    //Test if account exist
    if((size == 1) && (names[0] != null)) {
        Email = names[0];
        Log.i("hh", "size == 1, getToken(), no Dialog");
        AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
            protected Object doInBackground(Object... params)
            {
                getToken();

                return null;
            }
        };
        task.execute();
    }
    else
        if ((size > 1) && (names[0] != null)) {
            Log.i("zq", "onCreateDialog().show()");
            onCreateDialog().show();
        } else
        {
            System.out.printf("requestToken Error, No account\n");
            
            mActivity.onGuestLoginFailed();
        }
}
    
/**
 * Starts a new thread that fetches an OAuth token for Email and, on success, passes it to
 * useToken. The method returns the token field as it stands at call time, before that thread
 * finishes, so the fresh result reaches the caller only through the activity callbacks.
 */
public String getToken()
{
    new Thread(new Runnable() {
        public void run()
        {
            final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
            System.out.println("getToken::run(), Email=" + Email);
            try
            {
                // With no chosen account there is nothing to fetch, and no failure callback is
                // sent.
                if (Email == null) {
                    System.out.println("getToken(), Email == null, return");
                    return;
                }
                System.out.println("GoogleAuthUtil.getToken() 1");

                // The Play services check is only logged; the fetch goes ahead whatever it
                // returns.
                int checkReturn = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
                if (ConnectionResult.SUCCESS == checkReturn) {
                    Log.d("hh", "isGooglePlayServicesAvailable(): SUCCESS");
                } else {
                    Log.d("hh", "isGooglePlayServicesAvailable(): ERROR:" + checkReturn);
                }
                
                token = GoogleAuthUtil.getToken(mActivity, Email, SCOPE);
                Log.i("zq", "token string ============" + (token != null));
                if (token != null) {                
                    useToken(token);
                }
            } catch (UserRecoverableAuthException userAuthEx) {

                // Consent is needed, so the dialog flag is set and Google's consent screen is
                // launched; handleAuthorizeResult retries the fetch when that screen finishes with
                // RESULT_OK.
                mActivity.mDialogIsShown = true;
                mActivity.startActivityForResult(userAuthEx.getIntent(), REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
                userAuthEx.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
                System.out.println("getToken(), IOException");

                mActivity.onGuestLoginFailed();
            }
            catch (GoogleAuthException e) {
                e.printStackTrace();
                Log.d("hh", e.getLocalizedMessage());
                mActivity.onGuestLoginFailed();
            } catch(Exception e) {
                mActivity.onGuestLoginFailed();
                e.printStackTrace();
            }
        }
    }).start();
    return token;
}

/**
 * Fetches a token for BindEmail with the profile scope, then calls the Google bind endpoint with
 * BindToken and that token. Codes sent to onRequestBindError are -5 for an auth failure, -6 for an
 * I/O or other fetch failure, -3 when the bind request fails, and -4 when the reply reports 0 or
 * cannot be parsed.
 */
public void bindGoogleAccount()
{
    AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
        protected Object doInBackground(Object... params)
        {
            final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";   
            Log.d("hh", "bindGoogleAccount::run() 2");
            
            Log.d("hh", "email:" + BindEmail);
            
            // Cleared first, so a token left from an earlier flow is never sent when this fetch
            // fails.
            token = null;
            try
            {
                if (BindEmail == null) {
                    Log.d("hh", "bindGoogleAccount(), BindEmail == null, return");
                    return null;
                }
                
                int checkReturn = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
                if (ConnectionResult.SUCCESS == checkReturn) {
                    Log.d("hh", "isGooglePlayServicesAvailable(): SUCCESS");
                } else {
                    Log.d("hh", "isGooglePlayServicesAvailable(): ERROR:" + checkReturn);
                }
                
                token = GoogleAuthUtil.getToken(mActivity, BindEmail, SCOPE);
                Log.d("hh", "bind google, token string ============" + (token != null));
                
                
            } catch (UserRecoverableAuthException userAuthEx) {
                userAuthEx.printStackTrace();
                mActivity.mDialogIsShown = true;
                mActivity.startActivityForResult(userAuthEx.getIntent(), REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.d("hh", "getToken(), IOException");
                mActivity.onRequestBindError(-6);//IOException
            }
            catch (GoogleAuthException e) {
                e.printStackTrace();
                Log.d("hh", e.getLocalizedMessage());
                mActivity.onRequestBindError(-5);//GoogleAuthException
            } catch(Exception e) {
                e.printStackTrace();
                mActivity.onRequestBindError(-6);
            }

            // Also reached after each catch above; token is still null on failure, so the bind
            // request runs only after a successful fetch.
            if (token != null) {
                String finalUrl = String.format(IGG_BIND_GOOGLE, 
                        BindToken, token);
                
                String json;
                try {
                    Log.d("hh", "getHtml");      
                    json = NetTool.getHtml(finalUrl, "UTF-8");//等待网页内容的到来
                } catch (Exception e) {
                    e.printStackTrace();
                    
                    // The request failure is reported from a separate thread rather than from this
                    // task's worker.
                    new Thread(new Runnable() {
                        public void run() 
                        {
                            mActivity.onRequestBindError(-3);//IO exception
                        }
                    }).start();
                    return null;
                }
                
                try {
                    // The reply must have the shape result.0.return holding a number as a string.
                    // For example, {"result":{"0":{"return":"1"}}} counts as success. A missing
                    // key or a non-numeric value falls into the catch below and is reported as -4.
                    JSONObject jsonParent = new JSONObject(json);
                    JSONObject resultObj = jsonParent.getJSONObject("result");
                    JSONObject json0 = resultObj.getJSONObject("0");
                    String result = json0.getString("return");
                    
                    int nResult = Integer.parseInt(result);
                    Log.d("hh", "bindGoogleAccount(), result = " + nResult);
                    
                    // A return of 0 means the bind was refused; any other number counts as
                    // success.
                    if (nResult == 0) {
                        mActivity.onRequestBindError(-4);//error in json
                    } else
                        mActivity.onRequestBindSuccess();
                    
                } catch (Exception e) {
                    System.out.println("=====Bind Error=====");
                    e.printStackTrace();
                    mActivity.onRequestBindError(-4);//error in json
                }
            }

            return null;
        }
    };
    task.execute();
}

/**
 * Same request and parsing as the Google bind, but with the given Facebook token. Every outcome
 * goes to onBindFacebookError: 0 for success, -3 when the request fails, and -4 for a 0 result or
 * an unreadable reply.
 */
public void bindFacebookAccount(final String fbToken)
{
    AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {

        @Override
        protected Object doInBackground(Object... params) {
            final String finalUrl = String.format(IGG_BIND_FACEBOOK, 
                BindToken, fbToken);
            
            String json;
            try {
                Log.d("hh", "getHtml");              
                json = NetTool.getHtml(finalUrl, "UTF-8");//等待网页内容的到来
            } catch (Exception e) {
                e.printStackTrace();
                
                new Thread(new Runnable() {
                    public void run() 
                    {
                        mActivity.onBindFacebookError(-3);//IO exception
                    }
                }).start();
                return null;
            }
            
            try {
                JSONObject jsonParent = new JSONObject(json);
                JSONObject resultObj = jsonParent.getJSONObject("result");
                JSONObject json0 = resultObj.getJSONObject("0");
                String result = json0.getString("return");
                
                int nResult = Integer.parseInt(result);
                Log.d("hh", "bindFacebookAccount(), result = " + nResult);
                
                if (nResult == 0) {
                    // For a refused bind, errCode and errStr are read from the reply and logged;
                    // if either field is missing, the exception also ends as -4.
                    String errCode = jsonParent.getString("errCode");
                    String errStr = jsonParent.getString("errStr");
                    Log.d("hh", "bindFacebookAccount(), errCode=" + errCode + ", errStr=" + errStr);
                    mActivity.onBindFacebookError(-4);//error in json
                } else
                    mActivity.onBindFacebookError(0);
                
            } catch (Exception e) {
                System.out.println("=====Bind Error=====");
                e.printStackTrace();
                mActivity.onBindFacebookError(-4);//error in json
            }
            return null;
        }
    };
    task.execute();
}

/**
 * Handles the consent screen's result. Nothing happens without data or without RESULT_OK;
 * otherwise getToken is retried for the same Email.
 */
public void handleAuthorizeResult(int resultCode, Intent data) {
    if (data == null) {
        return;
    }
    if (resultCode != Activity.RESULT_OK) {
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("zq", "token fail");
        }
        return;
    }
    
    AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
        protected Object doInBackground(Object... params)
        {
            getToken();

            return null;
        }
    };
    task.execute();
}

/**
 * Looks up the profile name for the token and hands both to the activity; the name is an empty
 * string when the lookup fails. Runs on getToken's worker thread.
 */
private void useToken(String token) {
    Log.i("zq", "my token ==========" + (token != null));
    String email = getName(token);
    Log.i("zq", "my name is : " + email);
    
    mActivity.onGetGoogleAccountFinishCallBack(token, email);
}


/**
 * Calls the Google userinfo endpoint with the token as access_token and returns the reply's name
 * field. On a 401 the token is invalidated in the local cache, so a later getToken fetches a new
 * one. Every failure path returns an empty string.
 */
private String getName(String token) {
    final String GOOGLE_TOKEN_INFO_URL = 
            "https://www.googleapis.com/oauth2/v1/userinfo"
            + "?access_token=";
    
    Log.i("hh", "getName()");

    HttpsURLConnection con = null;
    try {
        URL url = new URL(GOOGLE_TOKEN_INFO_URL + token);
        Log.i("hh", "getName(), before  url.openConnection();");
        con = (HttpsURLConnection) url.openConnection();
        Log.i("hh", "getName(), after  url.openConnection();");
        
        int statusCode = con.getResponseCode();
        Log.i("hh", "con.getResponseCode(): " + statusCode);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            InputStream is = con.getInputStream();
            String name = getFirstName(readResponse(is));
            is.close();
            return name;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            GoogleAuthUtil.invalidateToken(mActivity, token);
            Log.i("zq", "Server auth error: " + readResponse(con.getErrorStream()));
        } else {
            Log.e("zq", "Server returned the following error code: " + statusCode, null);
        }
        
    } catch (MalformedURLException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (JSONException e) {
        e.printStackTrace();
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        // Runs on both the successful return and the failure paths, so the connection is always
        // released.
        if (con != null) con.disconnect();
    }
    return "";
}

private String getFirstName(String jsonResponse) throws JSONException {
    JSONObject profile = new JSONObject(jsonResponse);
    return profile.getString("name");
}

/**
 * Reads the stream to its end in 2048-byte chunks, then decodes the whole buffer as UTF-8 at once,
 * so multi-byte characters split across chunks still decode correctly.
 */
private static String readResponse(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] data = new byte[2048];
    int len = 0;
    // read returns -1 at end of stream; a read of 0 bytes just loops again.
    while ((len = is.read(data, 0, data.length)) >= 0) {
        bos.write(data, 0, len);
    }
    return new String(bos.toByteArray(), "UTF-8");
}

}

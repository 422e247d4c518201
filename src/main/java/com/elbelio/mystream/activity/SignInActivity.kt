/*
 * Signs the user in through Facebook or Twitter and trades the provider's token for the app's own
 * session token. The visible rows record the chosen provider in authService and click a hidden SDK
 * login button. The SDK's result comes back through onActivityResult, which uses authService to
 * pick the SDK that gets it. On success that SDK's callback shows the loading dialog and posts the
 * provider token with the device ID. Both providers share authCallback, which stores the returned
 * token in Session, primes ApiRequest with it and replaces this screen with MainActivity.
 */
package com.elbelio.mystream.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.elbelio.mystream.R
import com.elbelio.mystream.model.UserAuth
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import java.io.IOException
import java.util.Arrays
import okhttp3.Call
import okhttp3.Response

class SignInActivity:BaseActivity() {

    /**
     * Created in onCreate, shown when a provider login succeeds, and dismissed by authCallback on
     * every outcome of the server call.
     */
    private lateinit var loadingDialog: Dialog
    /**
     * Set by the click listeners before a provider's login starts and null until then;
     * onActivityResult uses it to choose which SDK receives the result.
     */
    private var authService: AuthService? = null
    private lateinit var authCallback:okhttp3.Callback
    /**
     * The Facebook button registers with this instance and onActivityResult feeds it, so both must
     * use the same one or the Facebook callback never fires.
     */
    private val callbackManager:CallbackManager =  CallbackManager.Factory.create()
    var androidId = ""
    private set

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState  )
        setContentView(R.layout.activity_signin)
        setFullScreen()
        setStatusBarTransparent()

        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        loadingDialog = createLoadingDialog(getString(R.string.text_signing_in))
        // One okhttp callback serves both providers, so the server reply is handled the same way
        // whichever login route was taken. okhttp runs it off the main thread, so each branch
        // moves its UI work onto that thread with runOnUiThread.
        authCallback = object:okhttp3.Callback{
            override fun onFailure(call:Call, e:IOException):Unit{
                runOnUiThread(object:Runnable{
                    override fun run():Unit{
                        loadingDialog.dismiss()
                        Toast.makeText(getApplicationContext(), "Login Failed." + e.message, Toast.LENGTH_SHORT).show()
                    }
                })
            }
            override fun onResponse(call:Call, response:Response):Unit{
                // The body is read here, on okhttp's thread, because reading it is network I/O and
                // must stay off the main thread.
                val res:String? = response.body()?.string()
                runOnUiThread(object:Runnable{
                    override fun run():Unit{
                        try{
                            val userAuth = gson.fromJson<UserAuth>(res, UserAuth::class.java)
                            // The early return still runs the finally block, so the loading dialog
                            // is dismissed after a server error too.
                            if(userAuth.code == "internal_error") {
                                Toast.makeText(getApplicationContext(), "Server Error.", Toast.LENGTH_SHORT).show()
                                return
                            }
                            // The token is kept in Session for later launches, and ApiRequest gets
                            // it before the token is validated and MainActivity starts.
                            Session.setToken(this@SignInActivity, userAuth.token)
                            ApiRequest.init(userAuth.token)
                            ApiRequest.validateToken()
                            val intent = Intent(this@SignInActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }catch(e:Exception){
                            Toast.makeText(getApplicationContext(), "Server Error." + e.message, Toast.LENGTH_SHORT).show()
                        }finally{
                            loadingDialog.dismiss()
                        }
                    }
                })
            }
        }

        findViewById<LoginButton>(R.id.hiddenFbLoginBtn).setReadPermissions(Arrays.asList("email"));
        // Only a successful Facebook login reaches the server; cancel and error just show a toast.
        findViewById<LoginButton>(R.id.hiddenFbLoginBtn).registerCallback(callbackManager, object:FacebookCallback<LoginResult>{
            override fun onSuccess(loginResult:LoginResult):Unit{

                loadingDialog.show()
                ApiRequest.authFacebook(loginResult.getAccessToken().getToken(), androidId, "", authCallback)
            }
            override fun onCancel():Unit{
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show()
            }
            override fun onError(exception:FacebookException):Unit{
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show()
            }
        })

        val loginButton:TwitterLoginButton = findViewById<TwitterLoginButton>(R.id.hiddenTwLoginBtn)
        loginButton.setCallback(object:Callback<TwitterSession>(){
            override fun success(result:Result<TwitterSession>):Unit{

                // The token and secret are read from TwitterCore's active session, not from the
                // result passed in.
                val twitterSession:TwitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession()
                val authToken:TwitterAuthToken = twitterSession.getAuthToken()

                loadingDialog.show()
                ApiRequest.authTwitter(authToken.token, authToken.secret, androidId, "", authCallback)
            }
            override fun failure(exception:TwitterException):Unit{
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show()
            }
        })

        // Both rows set authService before clicking the hidden SDK button, so onActivityResult can
        // route the result that comes back.
        findViewById<LinearLayout>(R.id.loginFacebook).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View):Unit{
                authService = AuthService.FACEBOOK
                findViewById<LoginButton>(R.id.hiddenFbLoginBtn).callOnClick();
            }
        })
        findViewById<View>(R.id.loginTwitter).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View):Unit{
                authService = AuthService.TWITTER
                findViewById<TwitterLoginButton>(R.id.hiddenTwLoginBtn).callOnClick()
            }
        })
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?):Unit{
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that has no data, or that arrives before a provider was chosen, is reported
        // as an unknown error and is passed to neither SDK.
        if(data == null || authService == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.unknown_error_text), Toast.LENGTH_SHORT).show()
        }else{
            when(authService){
                AuthService.FACEBOOK -> {
                    callbackManager.onActivityResult(requestCode, resultCode, data)
                }
                AuthService.TWITTER -> {
                    findViewById<TwitterLoginButton>(R.id.hiddenTwLoginBtn).onActivityResult(requestCode, resultCode, data)
                }
                else -> {}
            }
        }
    }

    enum class AuthService {
        FACEBOOK, TWITTER
    }
}

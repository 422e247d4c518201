/*
 * Decides at launch whether to open the main screen or the sign-in screen. With a stored session
 * token it calls fetchProfile; with none, SignInActivity opens at once. fetchProfile asks the
 * server for the current user and branches on the reply's type and code. It either opens
 * MainActivity with the launch intent's extras passed on, shows a ban message and closes, or
 * clears the session and returns to sign-in. okhttp's callbacks run off the main thread, so each
 * dialog is built inside runOnUiThread.
 */
package com.elbelio.mystream.activity

import android.content.Intent
import android.os.Bundle
import com.elbelio.mystream.R
import com.elbelio.mystream.model.User
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.afollestad.materialdialogs.MaterialDialog
import android.content.DialogInterface
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class SplashScreenActivity:BaseActivity(){
    override fun onCreate(savedInstanceState:Bundle?):Unit{
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setStatusBarTransparent()
        setFullScreen()
        verifyToken()
        // The loading animation plays from a bundled animated WebP asset through Fresco, with
        // autoplay on.
        findViewById<SimpleDraweeView>(R.id.loading).setController(Fresco.newDraweeControllerBuilder().setUri(
                "asset:///animation/loading.webp").setAutoPlayAnimations(true).build())
    }

    /**
     * Called before the animation is set up; with no token the screen finishes straight away.
     */
    private fun verifyToken():Unit{
        val token = Session.getToken(this);
        // A null token and an empty token both count as signed out.
        if (token != null && token.length > 0) {
            fetchProfile()
        } else {
            startActivity(Intent(this, SignInActivity::class.java))
            finish()
        }
    }

    private fun fetchProfile():Unit{
        ApiRequest.getCurrentUserProfile(object:okhttp3.Callback{
            // A network failure is told in a dialog, and the profile is asked for again when it
            // is dismissed.
            override fun onFailure(call:Call, e:IOException) {
                runOnUiThread(object:Runnable{
                    override fun run():Unit{
                        // The dialog can't be cancelled, so only OK dismisses it, and each
                        // dismissal sends a new request; failures keep repeating until one gets a
                        // response.
                        MaterialDialog.Builder(this@SplashScreenActivity).title(getResources().getString(R.string.error_title)).content(getResources().getString(R.string.network_error)).positiveText("OK").cancelable(false).dismissListener(object:DialogInterface.OnDismissListener{
                            override fun onDismiss(dialogInterface:DialogInterface):Unit{
                                fetchProfile()
                            }
                        }).build().show()
                    }
                })
            }
            override fun onResponse(call:Call, response:Response):Unit{
                val user:User = gson.fromJson(response.body()!!.string(), User::class.java);
                // Type "user" means a valid profile; it becomes User.currentUser, and its uuid is
                // saved in Session.
                if(user.type == "user"){
                    User.currentUser = user
                    Session.setUuid(getApplicationContext(), User.currentUser.uuid)
                    try{
                        val intent:Intent = Intent(this@SplashScreenActivity, MainActivity::class.java)
                        // The four extras are copied as strings; String.valueOf turns an absent
                        // key into the text "null" instead of leaving it out.
                        if (getIntent().getExtras() != null) {
                            intent.putExtra("type", java.lang.String.valueOf(getIntent().getExtras().get("type")));
                            intent.putExtra("slug", java.lang.String.valueOf(getIntent().getExtras().get("slug")));
                            intent.putExtra("preview_upload_url", java.lang.String.valueOf(getIntent().getExtras().get("preview_upload_url")));
                            intent.putExtra("profile_picture_url", java.lang.String.valueOf(getIntent().getExtras().get("profile_picture_url")));
                        }
                        startActivity(intent);
                        finish();
                    }catch(e:Exception){

                    }
                }else if(user.type == "error" && user.code == "user_temporary_banned"){
                    // A temporary ban shows the server's own message and closes this screen
                    // without opening another.
                    runOnUiThread(object:Runnable{
                        override fun run():Unit{
                            MaterialDialog.Builder(this@SplashScreenActivity).title(getResources().getString(R.string.error_title)).content(user.message).positiveText("OK").cancelable(false).dismissListener(object:DialogInterface.OnDismissListener{
                                override fun onDismiss(dialogInterface:DialogInterface):Unit{
                                    finish()
                                }
                            }).build().show()
                        }
                    })
                }else{
                    // Any other reply, including other error codes, is treated as an expired
                    // session: dismissing the dialog opens sign-in, clears the stored session and
                    // finishes.
                    runOnUiThread(object:Runnable{
                        override fun run():Unit{
                            MaterialDialog.Builder(this@SplashScreenActivity).title(getResources().getString(R.string.session_expired_title)).content(getResources().getString(R.string.session_expired_content)).positiveText("OK").cancelable(false).dismissListener(object:DialogInterface.OnDismissListener{
                                override fun onDismiss(dialogInterface:DialogInterface):Unit{
                                    dialogInterface.dismiss();
                                    val intent:Intent = Intent(this@SplashScreenActivity, SignInActivity::class.java)
                                    startActivity(intent)
                                    Session.clear(getApplicationContext())
                                    finish()
                                }
                            }).build().show()
                        }
                    })
                }
            }
        })
    }
}

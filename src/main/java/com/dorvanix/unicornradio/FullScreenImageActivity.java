/*
 * Shows a full-screen artist or track image with an HTML info text and share buttons, all built
 * from a JSON string and a song label passed in the intent extras "json" and "song". onCreate
 * initializes the Facebook SDK and its callback manager. initViews then reads the stored design
 * and contact JSON, fills in the image and text, and starts a background search for an Amazon
 * link. Tapping the image shows or hides the overlay controls, using the image view's tag as the
 * visibility flag. The Amazon button's content description carries either the found link or
 * "unfound" from the async task to the click handlers.
 */
package com.dorvanix.unicornradio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.ui.NetworkImageView;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.dorvanix.unicornradio.assets.AmazonSearch;
import com.dorvanix.unicornradio.assets.AppController;
import com.dorvanix.unicornradio.assets.ShareDialog;
import com.dorvanix.unicornradio.dataclass.Contact;
import com.dorvanix.unicornradio.dataclass.Desing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenImageActivity extends Activity implements View.OnClickListener {
    NetworkImageView artistImageView;
    ImageView facebookImageView;
    ImageView twiiterImageView;
    ImageView amazonImageView;
    WebView infoWebView;

    /**
     * Created in onCreate, handed to the Facebook share dialog, and fed results in
     * onActivityResult, so it must exist before any share click.
     */
    public CallbackManager callbackManager;
    JSONObject designJsonObject;
    JSONObject contactJsonObject;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is fixed before setContentView: tablets may rotate freely, while phones
        // stay portrait.
        if (Desing.isTabletDevice()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.full_screen_image_layout);
        // The SDK is initialized before CallbackManager.Factory.create and before any share dialog
        // is built.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the Facebook share flow started in facebookClicked receives its
        // outcome.
        callbackManager.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void initViews(){
        facebookImageView = (ImageView)findViewById(R.id.FacebbokImageView);
        twiiterImageView = (ImageView)findViewById(R.id.TwitterImageView);
        amazonImageView = (ImageView)findViewById(R.id.amazonImageView);
        artistImageView = (NetworkImageView)findViewById(R.id.fullScreenImageView);
        // A tag of true means the overlay is visible; artistImageClicked casts the tag to boolean,
        // so it must be set before the first click.
        artistImageView.setTag(true);
        infoWebView = (WebView)findViewById(R.id.infoWebView);
        // Both objects are read once here, and the share handlers reuse them later.
        designJsonObject = Desing.getJsonObject(Desing.getPreference());
        contactJsonObject = Contact.getJsonObject(Contact.getPreference());
        initArtistImageView();
        initInfoText();
        initAmazonButton();
        facebookImageView.setOnClickListener(this);
        twiiterImageView.setOnClickListener(this);
        artistImageView.setOnClickListener(this);
    }
    public void initArtistImageView(){
        // An absent "json" extra yields "", which JSONObject rejects; the exception is caught
        // below and the URL stays empty.
        String json = getIntent().getExtras().getString("json","");
        String imageUrl = "";
        try{
            JSONObject _json = new JSONObject(json);
            // Keys are checked in a fixed order and the first one present wins, so an object
            // holding both "data" and "artist" uses data[0].track.imageurl.
            if (_json.has("data")){
                JSONArray jsonArray = _json.getJSONArray("data");
                JSONObject track = jsonArray.getJSONObject(0).getJSONObject("track");
                imageUrl = track.getString("imageurl");
            }else
            if (_json.has("enclosure")){
                JSONObject enclosure = _json.getJSONObject("enclosure");
                imageUrl = enclosure.getString("url");
            }else
            if (_json.has("thumb_image")){
                imageUrl = _json.getString("thumb_image");
            }else
            if (_json.has("artist")){
                JSONObject artistObject = _json.getJSONObject("artist");
                JSONArray images = artistObject.getJSONArray("image");
                // Index 4 needs at least five image entries; fewer throws JSONException, which is
                // caught below and leaves imageUrl as "".
                imageUrl = images.getJSONObject(4).getString("#text");
            }else
            if (_json.has("results")){
                JSONArray results = _json.getJSONArray("results");
                imageUrl = results.getJSONObject(0).getString("artworkUrl100");
            }
        }catch (JSONException e){e.printStackTrace();}

        // The default and error resources are set before setImageUrl so that they apply to this
        // load.
        artistImageView.setDefaultImageResId(R.mipmap.icon);
        artistImageView.setErrorImageResId(R.mipmap.icon);
        artistImageView.setImageUrl(imageUrl, AppController.getInstance().getImageLoader());
    }
    public void initInfoText(){
        String json = getIntent().getExtras().getString("json","");
        String info = "";
        try{
            JSONObject _json = new JSONObject(json);
            // "description" is preferred over artist.bio.content; if neither key is present, info
            // stays "" and the page body is empty.
            if (_json.has("description")){
                info = _json.getString("description");
            }else
            if (_json.has("artist")){
                JSONObject artist = _json.getJSONObject("artist");
                JSONObject bio = artist.getJSONObject("bio");
                info = bio.getString("content");
            }
        }catch (JSONException e){e.printStackTrace();}

        // info is inserted into the markup as is, so any HTML tags in the text are rendered.
        String html = "<html><body style='background-color: transparent' text=\"#FFFFFF\" link=\"#FFFFFF\" face=\"Bookman Old Style, Book Antiqua, Garamond\" size=\"5\">"+info+"</body></html>";
        infoWebView.setBackgroundColor(Color.BLACK);
        infoWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8","");

    }
    public void initAmazonButton(){
        // The search is skipped when the username resource equals "112"; the Amazon button then
        // gets no click listener and no content description.
        if (!getString(R.string.username).equals("112")){
            String artistAndTitle = getIntent().getExtras().getString("song","");
            // The search runs off the main thread, and its result arrives in onPostExecute.
            new AmazonAsyncTask().execute(artistAndTitle);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fullScreenImageView:artistImageClicked();break;
            case R.id.FacebbokImageView:facebookClicked();break;
            case R.id.TwitterImageView:twitterClicker();break;
            // This case is reached only after onPostExecute has registered the listener for a
            // found link.
            case R.id.amazonImageView:amazonClicked();break;
        }
    }

    public void artistImageClicked(){
        // Toggles the overlay: true hides the controls and stores false, while false shows them
        // and stores true. The Amazon button uses GONE, but the others use INVISIBLE and keep
        // their space.
        boolean isShow = (boolean)artistImageView.getTag();
        if (isShow){
            infoWebView.setVisibility(View.INVISIBLE);
            facebookImageView.setVisibility(View.INVISIBLE);
            twiiterImageView.setVisibility(View.INVISIBLE);
            amazonImageView.setVisibility(View.GONE);
            artistImageView.setTag(false);
        }else{
            infoWebView.setVisibility(View.VISIBLE);
            facebookImageView.setVisibility(View.VISIBLE);
            twiiterImageView.setVisibility(View.VISIBLE);
            try{
                // If the description is still null, because the search has not finished or was
                // skipped, equals throws and the catch leaves the button hidden.
                if (!amazonImageView.getContentDescription().equals("unfound")){
                    amazonImageView.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){

            }
            artistImageView.setTag(true);
        }
    }

    public void facebookClicked(){
        String artistAndTitle = getIntent().getExtras().getString("song","");
        String site = "";
        // A missing key leaves "" as the shared site or image.
        try{site = contactJsonObject.getString("website");}catch (JSONException e){e.printStackTrace();}
        String imageurl = "";
        try{imageurl = designJsonObject.getString("logobanner");}catch (JSONException e){e.printStackTrace();}
        String caption = "I recommend the song " + artistAndTitle + " that played on " + getString(R.string.app_name);
        ShareDialog dialog = new ShareDialog(site,"by WaveTuneFM",getString(R.string.app_name),caption,imageurl,callbackManager,this);
        dialog.openFacebookShareDialog();
    }

    public void twitterClicker(){
        String artistAndTitle = getIntent().getExtras().getString("song","");
        String site = "";
        try{site = contactJsonObject.getString("website");}catch (JSONException e){e.printStackTrace();}
        String msj = "By WaveTuneFM";
        String caption = "I recommend the song " + artistAndTitle + " that played on " + getString(R.string.app_name);
        ShareDialog dialog = new ShareDialog(site,msj,caption,this);
        dialog.openTwitterDialog();
    }


    private class AmazonAsyncTask extends AsyncTask<String, Void, String> {
        public AmazonAsyncTask(){
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the "song" extra, which may be "".
            return new AmazonSearch().findArtistSong(params[0]);
        }

        @Override
        protected void onPostExecute(String amazonUrl) {
            super.onPostExecute(amazonUrl);
            // the content description holds the Amazon link, or "unfound"
            if (amazonUrl != null && !amazonUrl.isEmpty() && !amazonUrl.equals("unfound")){
                amazonImageView.setContentDescription(amazonUrl);
                amazonImageView.setVisibility(View.VISIBLE);
                // This is the only place the Amazon button gets its click listener.
                amazonImageView.setOnClickListener(FullScreenImageActivity.this);
            }else{
                amazonImageView.setContentDescription("unfound");
                amazonImageView.setVisibility(View.GONE);
            }
        }
    }

    public void amazonClicked(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The stored content description is parsed as the URL to open.
        intent.setData(Uri.parse(amazonImageView.getContentDescription().toString()));
        startActivity(intent);
    }
}

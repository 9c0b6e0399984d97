package pl.ixnenex.wcm;

import android.graphics.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Handles HTTP requests for uploading survey data.
* It takes all possible data from the input ArrayList and creates a JSON object that
* is sent to the server as a POST request. 
*
*/
public class HttpSurveyUploader {
	 
	/** Charset used for the JSON request body */
	private static final String CHARSET = "UTF-8";
	/** Server location */
	private static final String SERVICE_URL = "http://survey.example/survey/submit";
	
	/** HttpClient used to make requests */
	private HttpClient client;
	/** HttpPost used to make POST requests */
	private HttpPost post;

	/**
	* On constructor call initialize the POST and client objects needed for the requests. 
	*/
	public HttpSurveyUploader() {
		// One client and one POST object are kept per uploader and reused for every request.
		this.client = new DefaultHttpClient();
		this.post = new HttpPost(SERVICE_URL);
	}
	
	/**
	* Handles all the needed interaction with the server. It is called with a number of items which 
	* will be transferred to the server:
	* @param list holds all the samples collected by the user
	* @param apPoint AP position [in pixels]
	* @param width width of the currently used floorplan
	* @param height height of the currently used floorplan
	* @return a string array: the first element is the HTTP status code returned by the server, the second is the response text
	*/
	public String[] makeRequest(	ArrayList<SurveySample> list,
									Point apPoint,
									int width,
									int height) {
		String xpoints = "";
		String ypoints = "";
		String rssis = 	 "";
		String rates = 	 "";
		Iterator<SurveySample> it = list.iterator();
		SurveySample sample;
		while(it.hasNext()) {
			sample = it.next();
			// Four parallel comma lists are built; index i in each belongs to the same sample,
			// e.g. samples (10,20) and (30,40) give xpoints "10,20," before trimming.
			xpoints +=	sample.getX()		+ ",";
			ypoints +=	sample.getY()		+ ",";
			rssis 	+=	sample.getRssi()	+ ",";
			rates 	+=	sample.getBitrate()	+ ",";			
		}
		// Each list ends with a trailing comma, so the last character is cut. An empty list leaves
		// "" here and substring(0, -1) throws StringIndexOutOfBoundsException, so at least one
		// sample is required.
		xpoints = xpoints.substring(0, xpoints.length() - 1);
		ypoints = ypoints.substring(0, ypoints.length() - 1);
		rssis 	= rssis	.substring(0, rssis	.length() - 1);
		rates 	= rates	.substring(0, rates	.length() - 1);
		
		String apPos = Integer.toString(apPoint.x) + "," + Integer.toString(apPoint.y);
		String fplanSize = Integer.toString(width) + "," + Integer.toString(height);
		
		JSONObject json = new JSONObject();
		try {
			json.put("xpoints",	xpoints);
			json.put("ypoints",	ypoints);
			json.put("rssis",	rssis);
			json.put("rates",	rates);
			json.put("ap_pos", apPos);
			json.put("fplan_size", fplanSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Returned unchanged when the request fails with an I/O or protocol error, so callers can
		// tell "-1" apart from any real HTTP status.
		String[] res = {"-1", "none"};
		
		try { 
			// All six fields go as JSON strings, not numbers or arrays; the server must split them
			// on commas.
			StringEntity se = new StringEntity(json.toString(), CHARSET);
			// The header charset must match the entity charset above, or non-ASCII text would be
			// misread.
			post.setHeader("Content-Type", "application/json;charset=" + CHARSET);
			post.setEntity(se);
			HttpResponse resp = client.execute(post);
			int statusCode = resp.getStatusLine().getStatusCode();
			InputStream is = resp.getEntity().getContent();
			// The response is decoded as UTF-8 regardless of any charset the server declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			res[0] = Integer.toString(statusCode);
			res[1] = sb.toString();
			// Releases the connection so the same client and POST object can be reused by a later
			// call.
			resp.getEntity().consumeContent();
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
}

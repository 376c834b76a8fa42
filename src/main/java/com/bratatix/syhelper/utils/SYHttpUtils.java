package com.bratatix.syhelper.utils;

import com.bratatix.syhelper.controller.ConnectionException;
import com.bratatix.syhelper.controller.NetWorkException;

import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Every request builds a fresh client. A non-200 status throws NetWorkException inside the try,
 * which the catch rethrows as ConnectionException with the status line as its message.
 */
public class SYHttpUtils {


	public SYHttpUtils() {

	}

	public String doGet(String url) throws ConnectionException, NetWorkException {
		SYLog.v("sy_http", "------ get >>> url = " + url);
		HttpGet httpRequest = new HttpGet(url);
		String strResult = null;
		try {
			HttpResponse httpResponse = getHttpClient().execute(httpRequest);

			// Only 200 counts as success. Statuses such as 201 or 204 are reported as failures.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} else {
				throw new NetWorkException(httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			throw new ConnectionException(e.getMessage());
		}
		
		SYLog.v("sy_http", strResult);
		return strResult;
	}

	public String doDelete(String url, String json) throws ConnectionException, NetWorkException {
		SYLog.v("sy_http", "------ delete >>> url = " + url);
		SYLog.v("sy_http", "------ delete >>> json = " + json);
		SYHttpDelete httpRequest = new SYHttpDelete(url);
		String strResult = null;
		try {
			// The body is encoded as UTF-8, as in doPost. setContentEncoding only adds a header and
			// does not change the bytes.
			StringEntity strEntity = new StringEntity(json.toString(), "UTF-8");  
			strEntity.setContentEncoding("UTF-8");
			strEntity.setContentType("application/json");
			httpRequest.setEntity(strEntity);
			HttpResponse httpResponse = getHttpClient().execute(httpRequest); 
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} else {
				throw new NetWorkException(httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectionException(e.getMessage());
		}
		
		SYLog.v("sy_http", strResult);
		return strResult;
	}

	public String doPost(String url, String json) throws ConnectionException, NetWorkException {
		SYLog.v("sy_http", "------ post >>> url = " + url);
		SYLog.v("sy_http", "------ post >>> json = " + json);
		HttpPost httpRequest = new HttpPost(url);
		String strResult = null;
		try {
			// The body is encoded as UTF-8.
			StringEntity strEntity = new StringEntity(json.toString(), "UTF-8");  
			strEntity.setContentType("application/json");
			httpRequest.setEntity(strEntity);
			HttpResponse httpResponse = getHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} else {
				throw new NetWorkException(httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectionException(e.getMessage());
		}
		
		SYLog.v("sy_http", strResult);
		return strResult;
	}

	/**
	 * Sends a GET despite the name and reads the whole body into memory.
	 */
	public byte[] doPostDownloadImage(String url) throws ConnectionException, NetWorkException {
		SYLog.v("sy_http", "------ post doPostDownloadImage >>> url = " + url);
		HttpGet httpRequest = new HttpGet(url);
		byte[] buffer = null;
		try {
			httpRequest.addHeader("content-type", "multipart/form-data");
			HttpResponse httpResponse = getHttpClient().execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				buffer = EntityUtils.toByteArray(httpResponse.getEntity());
			} else {
				throw new NetWorkException(httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectionException(e.getMessage());
		}
		return buffer;
	}

	// 将图片上传到服务
	// @param url
	// 服务器地址
	// @param params
	// 参数map[参数别名，参数值，如果别名前缀为uploadedFile表示是文件]
	public String doPostUploadImage(String url, Object params) throws ConnectionException,NetWorkException {

		@SuppressWarnings("unchecked")
		HashMap<String, Object> param = (HashMap<String, Object>) params;
		Set<String> keySets = param.keySet();
		SYLog.v("sy_http", "------ post >>> url = " + url);
		HttpPost httpRequest = new HttpPost(url);
		String strResult = null;

		try {

			MultipartEntityBuilder meb = MultipartEntityBuilder.create();

			for (String keys : keySets) {
				// Every key starting with "uploadedFile" becomes a part named "uploadedFile", with
				// the map key as its filename. Its value must be byte[]. All other values must be
				// String, or the cast fails and surfaces as ConnectionException. Part order
				// follows HashMap iteration and is unspecified.
				if (keys.startsWith("uploadedFile")) {
					meb.addBinaryBody("uploadedFile", (byte[]) param.get(keys),ContentType.create("multipart/form-data"), keys);
				} else {
					meb.addTextBody(keys, (String) param.get(keys), ContentType.create("text/plain", "UTF-8"));
				}

			}

			// 设置请求的参数
			HttpEntity entity = meb.build();
			httpRequest.setEntity(entity);
			// 设置返回
			HttpResponse httpResponse = getHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} else {
				throw new NetWorkException(httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectionException(e.getMessage());
		}
		SYLog.v("sy_http", "------ post >>> strResult = " + strResult);
		return strResult;
	}

	public HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// 20 seconds to connect and 20 seconds between reads. Either timeout surfaces as
		// ConnectionException.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
		// Redirects are not followed, so a 3xx reply fails the non-200 check.
		HttpClientParams.setRedirecting(httpParameters, false);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		return httpClient;
	}

}

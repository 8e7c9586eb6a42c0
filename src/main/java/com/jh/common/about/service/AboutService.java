/*
 * Sends an UpdateReq as a JSON body to the update_url string resource and parses the JSON reply
 * into an UpdateReponse.
 */
package com.jh.common.about.service;

import com.google.gson.Gson;
import com.jh.common.app.application.AppSystem;
import com.jh.common.bean.UpdateReponse;
import com.jh.common.bean.UpdateReq;
import com.jh.common.test.R;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AboutService {

	/**
	 * 向升级服务查询新版本，服务不可达时返回 null
	 */
	public UpdateReponse getVersion(UpdateReq updateReq) {
		Gson gson = new Gson();
		try {
			// AppSystem must already hold a context, which JHApplication.onCreate sets; otherwise
			// this line throws, the catch below handles it, and null is returned.
			HttpURLConnection conn = (HttpURLConnection) new URL(AppSystem.getInstance()
					.getContext().getString(R.string.update_url)).openConnection();
			// With setDoOutput, HttpURLConnection sends a POST carrying the body written below.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			// Bytes are encoded as UTF-8 to match the charset declared in Content-Type.
			out.write(gson.toJson(updateReq).getBytes("UTF-8"));
			out.close();
			return gson.fromJson(new InputStreamReader(conn.getInputStream(), "UTF-8"),
					UpdateReponse.class);
		} catch (Exception e) {
			// Any failure, such as an HTTP error or JSON that does not parse, is caught here, and
			// null is returned as well.
			e.printStackTrace();
			return null;
		}
	}
}

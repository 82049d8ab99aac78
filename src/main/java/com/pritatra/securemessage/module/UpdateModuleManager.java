/*
 * Runs an update check through a single instance on the app executor. It asks the server for an
 * update module, sending the version last applied, and applies a module only when its signature
 * verifies. Applying parses the data as UTF-8 JSON, replaces the backup host list through the app
 * component, records the module's version and tells the server the module was delivered. The
 * weekly mark is set after any check that finishes without an exception, even when there was no
 * module or its signature failed.
 */
package com.pritatra.securemessage.module;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.rest.RestBinaryResponse;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the update module from the server once a week. A module signed with the server's key
 * carries its version and the backup hosts, which go to the MissionPool.
 */
public final class UpdateModuleManager {

	private static final UpdateModuleManager INSTANCE = new UpdateModuleManager();

	/**
	 * Null until a module has been applied. It is sent with each request and changes only when a
	 * later module is applied.
	 */
	private String moduleVersion = null;

	private UpdateModuleManager() {
	}

	public static UpdateModuleManager getInstance() {
		return INSTANCE;
	}

	public void executeAsync() {
		MyApp.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		});
	}

	/**
	 * synchronized, so two queued runs execute one after the other and the second sees the
	 * moduleVersion that the first recorded.
	 */
	private synchronized void execute() {
		try {
			String authKey = MyApp.getUserKey();
			RestBinaryResponse response = RestClient.getInstance().getUpdateModule(authKey, moduleVersion);
			if (response == null || response.getData() == null) {
				Logger.info("No update module");
			} else if (!MessageCrypto.verifySignature(response.getSignature(), response.getData())) {
				Logger.fatal("Invalid update module signature");
			} else {
				JSONObject module = new JSONObject(new String(response.getData(), "UTF-8"));
				JSONArray hosts = module.optJSONArray("backup_hosts");
				List<String> list = new ArrayList<>();
				// A missing backup_hosts array gives an empty list, and that empty list is still
				// passed to setBackupHosts.
				for (int i = 0; hosts != null && i < hosts.length(); i++) {
					list.add(hosts.getString(i));
				}
				MyApp.getAppComponent().setBackupHosts(list);
				// getString throws when version is absent. In that case the delivery notice and
				// the weekly mark are skipped, but the hosts have already been set.
				moduleVersion = module.getString("version");
				RestClient.getInstance().notifyUpdateDelivered(authKey, moduleVersion);
				Logger.info("Applied update module " + moduleVersion);
			}
			MyApp.markWeekly();
		} catch (Exception e) {
			Logger.trace("Error applying update module");
		}
	}
}

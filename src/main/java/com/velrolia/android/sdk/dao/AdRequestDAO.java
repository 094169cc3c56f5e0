package com.velrolia.android.sdk.dao;

import android.net.Uri;
import android.util.Pair;

import com.velrolia.android.sdk.learningtag.LearningTag;

import java.util.Map;

/**
 * A data access object encapsuling an ad request
 * 
 */
public class AdRequestDAO extends DAO {
	/**
	 * The network id
	 */
	public String networkId;
	/**
	 * The contentunit id
	 */
	public String contentunitId;
	/**
	 * The user agent string
	 */
	public String userAgentString;
	/**
	 * The keyword
	 */
	public String keyword;

	/**
	 * The profile filter
	 */
	public Map<String, Pair<String, String>> profileFilter;

	/**
	 * The learningTag
	 */
	public LearningTag learningTag;

	/**
	 * The external uid
	 */
	public String externalUid;

	/**
	 * The stable uid
	 */
	public boolean stableUid;

	/**
	 * Whether the user opted out
	 */
	public boolean optOut;

	/**
	 * Default constructor
	 * 
	 * @param networkId
	 * @param contentunitId
	 */
	public AdRequestDAO(String networkId, String contentunitId) {
		// Unset text fields hold "" rather than null, because createRequestURI leaves out the
		// keyword and external uid parameters when they equal "".
		this.networkId = networkId;
		this.contentunitId = contentunitId;
		this.userAgentString = "";
		this.keyword = "";
		this.externalUid = "";
		this.stableUid = false;
		this.optOut = false;
	}

	/**
	 * Constructor with a learningtag
	 * 
	 * @param networkId
	 *            must not be null
	 * @param learningTag
	 *            must not be null
	 */
	public AdRequestDAO(String networkId, LearningTag learningTag) {
		// contentunitId is not set here; a learning tag request sends the network id and the tag
		// instead of sid.
		this.networkId = networkId;
		this.learningTag = learningTag;
		this.keyword = "";
		this.externalUid = "";
		this.stableUid = false;
		this.optOut = false;
	}

	/**
	 * Builds the request uri
	 * 
	 * @param adServer
	 *            the adServer
	 * @return the request uri
	 */
	public Uri createRequestURI(String adServer) {
		Uri.Builder builder;
		String scheme = "https";

		// With a learning tag the request goes to "<networkId>/lt" with nw and lt; otherwise it
		// goes to "<networkId>/banner" with sid.
		if (learningTag != null) {
			builder = new Uri.Builder().scheme(scheme).authority(adServer).path(this.networkId + "/lt");
			builder.appendQueryParameter("nw", this.networkId);
			builder.appendQueryParameter("lt", learningTag.asUrlComponent());
		} else {
			builder = new Uri.Builder().scheme(scheme).authority(adServer).path(this.networkId + "/banner");
			builder.appendQueryParameter("sid", this.contentunitId);
		}

		builder.appendQueryParameter("wpt", "X");

		// uid_stable and optout are sent only together with a non-empty external uid, each as "1"
		// or "0".
		if (!"".equals(externalUid)) {
			builder.appendQueryParameter("external_uid", externalUid);
			builder.appendQueryParameter("uid_stable", stableUid ? "1" : "0");
			builder.appendQueryParameter("optout", optOut ? "1" : "0");
		}

		if (!"".equals(keyword)) {
			builder.appendQueryParameter("keyword", keyword);
		}

		// Each pair becomes one "prf[first]=second" parameter, and the map keys themselves are not
		// sent. For example, the pair ("age", "30") gives prf[age]=30 before Uri.Builder encodes
		// it.
		for (Pair<String, String> prfPair : profileFilter.values()) {
			String keyRoot = "prf[" + prfPair.first + "]";
			builder.appendQueryParameter(keyRoot, prfPair.second);
		}

		return builder.build();
	}

}

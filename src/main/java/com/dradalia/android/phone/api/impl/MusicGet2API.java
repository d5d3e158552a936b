/*
 * Fetches JSON over HTTP GET from a server base URL and maps it into plain data objects for
 * radios, tracks, albums, artists, images, lyrics and update info. The public "get...ById" methods
 * build a URL from airplayServerURL and hand it to an "init...ByUrl" method. That method fetches
 * the JSON with getJSONObj and passes it to the matching "parse..." method, and parsers call each
 * other for nested owner, artist, album and lyric objects. Most parsers return null for a null
 * object or a nonzero err_code, and every init method turns a WSError into null. All members are
 * static, and the only shared state is airplayServerURL, read each time a URL is built.
 */
package com.dradalia.android.phone.api.impl;

import com.dradalia.android.phone.api.AlbumBrief;
import com.dradalia.android.phone.api.AlbumImage;
import com.dradalia.android.phone.api.ArtistBrief;
import com.dradalia.android.phone.api.Liveupdate;
import com.dradalia.android.phone.api.Lyric;
import com.dradalia.android.phone.api.Owner;
import com.dradalia.android.phone.api.RadioBrief;
import com.dradalia.android.phone.api.RadioDetails;
import com.dradalia.android.phone.api.RadioImage;
import com.dradalia.android.phone.api.Radios;
import com.dradalia.android.phone.api.TrackInfo;
import com.dradalia.android.phone.api.TrackInfoList;
import com.dradalia.android.phone.api.TrackPlayInfo;
import com.dradalia.android.phone.api.WSError;
import com.dradalia.android.phone.api.util.Caller;
import com.dradalia.android.phone.common.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicGet2API {

	/**
	 * Copied from Settings.serverUrl when the class initializes; because it is public and not
	 * final, assigning it changes the host used by every URL built afterwards. Paths such as
	 * "/radios/" are concatenated directly onto it.
	 */
	public static String airplayServerURL=Settings.serverUrl;
	/**
	 * do get method and get JSONObject
	 * @param url
	 * @return
	 * @throws WSError
	 */
	public static JSONObject getJSONObj(final String url) throws WSError{
		final JSONObject JSONObj;
		try{
			final String jsonString=Caller.doGet(url);
			// A null or empty body gives null instead of a parse error. Malformed JSON is caught
			// below and also gives null, so callers cannot tell these cases from each other. A
			// WSError thrown by Caller.doGet is not caught and reaches the caller.
			JSONObj=(jsonString==null || jsonString.equals(""))?null :new JSONObject(jsonString);
		} catch (final JSONException e) {
			e.printStackTrace();
			return null;
		}
		return JSONObj;
	};
	
	/**
	 * get radio object by radioID
	 * @param RadioId
	 * @return RadioDetails object
	 */
	public static RadioDetails getRadioDetailsById(String RadioId){
		StringBuilder strBuilder=new StringBuilder();
		// The id is appended without URL encoding: with base B and id 42 the URL is
		// B/radios/42/play.json.
		strBuilder.append(airplayServerURL).append("/radios/").append(RadioId).append("/play.json");
		return initRadioDetailsByUrl(strBuilder.toString());
	}
	
	/**
	 * 
	 * @param url
	 * @return RadioDetails object
	 */
	public static RadioDetails initRadioDetailsByUrl(final String url) {
		RadioDetails radioDetails;
		try {
			// The parser accepts the null that getJSONObj can return, so an empty body, bad JSON
			// and a server error code all end as null here, just like a WSError.
			radioDetails =parseRadioDetailsJSONObj(getJSONObj(url));
		} catch (WSError e) {
			e.printStackTrace();
			return null;
		}
		return radioDetails;
	}

	public static RadioDetails parseRadioDetailsJSONObj(final JSONObject JSONObj) {
		final RadioDetails radioDetails;
		// A missing err_code counts as 0, so an object without that key is treated as a success.
		if ((JSONObj==null)||(JSONObj.optInt("err_code",0)!=0)) {
			return null;
		}else{
			radioDetails =new RadioDetails();
		}
		
		radioDetails.create=JSONObj.optInt("create",0);
		radioDetails.intro=JSONObj.optString("intro","");
		radioDetails.lastUpdate=JSONObj.optInt("lastupdate",0);
		radioDetails.name=JSONObj.optString("name","");
		
		final Owner owner=parseOwnerJSONObj(JSONObj.optJSONObject("owner"));
		radioDetails.owner=owner;
		
		// Status defaults to 1 when absent, while parseRadioBriefJSONObj uses 3 for the same key.
		radioDetails.status=JSONObj.optInt("status", 1);
		radioDetails.id=JSONObj.optString("id","");
		final JSONArray trackJarr=JSONObj.optJSONArray("tracks");
		// trackIds is only assigned when the array has at least one element, so callers must
		// handle this field not being set by this method.
		if(trackJarr!=null && trackJarr.length()>0){
			radioDetails.trackIds=new ArrayList<String>();
			for(int i=0;i<trackJarr.length();i++){
				final String trackId=trackJarr.optString(i);
				radioDetails.trackIds.add(trackId);
			}
		}
		return radioDetails;
	}
	
	/**
	 * by url
	 * @param url
	 * @return trackinfolist
	 * @throws WSError 
	 */
	public static TrackInfoList getTrackInfoList(final String url) throws WSError{
		final TrackInfoList trackInfoList;
		// Unlike the parse methods, this only rejects a null object and does not check err_code. A
		// WSError from the fetch propagates to the caller.
		final JSONObject JSONObj=getJSONObj(url);
		if(JSONObj==null){
			return null;
		}else{
			trackInfoList = new TrackInfoList();
		}
		
		final JSONArray JSONArrTrackInfoEntries= JSONObj.optJSONArray("entries");
		if(JSONArrTrackInfoEntries!=null && JSONArrTrackInfoEntries.length()>0){
			trackInfoList.trackInfoList=new ArrayList<TrackInfo>();
			for(int i=0;i<JSONArrTrackInfoEntries.length();i++){
				final JSONObject trackInfoEntry=JSONArrTrackInfoEntries.optJSONObject(i);
				final TrackInfo trackInfo=new TrackInfo();
				
				trackInfo.title=trackInfoEntry.optString("title");
				trackInfo.album=trackInfoEntry.optString("album");
				trackInfo.artist=trackInfoEntry.optString("artist");
				// Without an explicit default, optString gives "" and optInt gives 0 for a missing
				// key.
				trackInfo.lastUpdate=trackInfoEntry.optInt("lastupdate");
				
				// Each cover entry carries h, m and l image URLs. Entries that are not objects are
				// skipped, so the list can be shorter than the JSON array.
				final JSONArray albumCoverArr=trackInfoEntry.optJSONArray("album_cover");
				if(albumCoverArr!=null && albumCoverArr.length()>0){
					trackInfo.albumCover=new ArrayList<TrackInfo.ImageItem>();
					for(int j=0;j<albumCoverArr.length();j++){
						if(albumCoverArr.optJSONObject(j)!=null){
							TrackInfo.ImageItem albumCover=new TrackInfo.ImageItem();
							albumCover.imgUrl_h=albumCoverArr.optJSONObject(j).optString("h");
							albumCover.imgUrl_m=albumCoverArr.optJSONObject(j).optString("m");
							albumCover.imgUrl_l=albumCoverArr.optJSONObject(j).optString("l");
							trackInfo.albumCover.add(albumCover);
						}
					}
				}
				
				final JSONArray artistImageArr=trackInfoEntry.optJSONArray("artist_image");
				if(artistImageArr!=null && artistImageArr.length()>0){
					trackInfo.artistImage=new ArrayList<TrackInfo.ImageItem>();
					for(int j=0;j<artistImageArr.length();j++){
						if(artistImageArr.optJSONObject(j)!=null){
							TrackInfo.ImageItem artistImage=new TrackInfo.ImageItem();
							artistImage.imgUrl_h=artistImageArr.optJSONObject(j).optString("h");
							artistImage.imgUrl_m=artistImageArr.optJSONObject(j).optString("m");
							artistImage.imgUrl_l=artistImageArr.optJSONObject(j).optString("l");
							trackInfo.artistImage.add(artistImage);
						}
					}
				}
				
				// Each lyric entry carries a url, a length and an editor; non-object entries are
				// skipped as with the image arrays.
				final JSONArray LyricArr=trackInfoEntry.optJSONArray("lyric");
				if(LyricArr!=null && LyricArr.length()>0){
					trackInfo.lyric=new ArrayList<TrackInfo.Lyric>();
					for(int j=0;j<LyricArr.length();j++){
						if(LyricArr.optJSONObject(j)!=null){
							TrackInfo.Lyric lyric=new TrackInfo.Lyric();
							 lyric.url=LyricArr.optJSONObject(j).optString("url");					
							 lyric.length=LyricArr.optJSONObject(j).optInt("length");
							 lyric.editor=LyricArr.optJSONObject(j).optString("editor");
							 trackInfo.lyric.add(lyric);
						}
					}
				}
				
				// trackInfoList.trackInfoList is only created when "entries" has elements, so a
				// missing or empty array leaves that field unassigned here.
				trackInfoList.trackInfoList.add(trackInfo);
			}
		}
		return trackInfoList;
	}
	
	public static String getOptionLyric(String trackName, String artist,String albumname)
	{
		String str ="";
		try{
		// Only trackName is sent, URL-encoded as UTF-8 (for example "a b" becomes "a+b"); artist
		// and albumname are not used. The URL of the first lyric of the first returned track is
		// then fetched, and its body is returned as raw text.
		TrackInfoList list =getTrackInfoList(airplayServerURL+"/tracks/lyric.json?ti="+URLEncoder.encode(trackName, "UTF-8"));
		if (list != null && list.trackInfoList != null && list.trackInfoList.get(0).lyric != null) {
		String url =list.trackInfoList.get(0).lyric.get(0).url;
		str=Caller.doGet(url);
		}
	
		}
		catch (WSError e)
		{}
		catch (UnsupportedEncodingException e)
		{}
		// Returns "" when no lyric list is present or when a WSError or encoding error is
		// swallowed above.
		return str;
	}
	
	public static String getOptionAlbumImgUrl(String trackName, String artist,String albumname)
	{
		String str ="";
		try{
		// Sends the same query as getOptionLyric but returns the "h" image URL of the first
		// track's first album cover.
		TrackInfoList list =getTrackInfoList(airplayServerURL+"/tracks/lyric.json?ti="+URLEncoder.encode(trackName, "UTF-8"));
		if (list != null && list.trackInfoList != null && list.trackInfoList.get(0).albumCover != null) {
		str =list.trackInfoList.get(0).albumCover.get(0).imgUrl_h;
		}
		}
		catch (WSError e)
		{
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return str;
	}

	/**
	 * getUpdateINfo
	 * @return
	 * @throws WSError
	 */
	public static Liveupdate getUpdateInfo() throws WSError{
		// Failure is signalled by the boolean "error" key rather than by err_code. A WSError from
		// the fetch propagates.
		final String url=airplayServerURL+"/clients/YOUR_CLIENT_ID/liveupdate.json";
		final Liveupdate liveupdate;
		JSONObject JSONObj=getJSONObj(url); 
		if(JSONObj==null || JSONObj.optBoolean("error")){
			 return null;
		 }else{
			 liveupdate=new Liveupdate();
		}
		// Missing string keys become "" and a missing ver becomes 0.
		liveupdate.app=JSONObj.optString("app");
		liveupdate.ver=JSONObj.optInt("ver");
		liveupdate.url=JSONObj.optString("url");
		liveupdate.checksum=JSONObj.optString("checksum");
		return liveupdate;
	}
	
	
	/**
	 * Only null input is rejected; err_code is not checked for radio summaries.
	 */
	public static RadioBrief parseRadioBriefJSONObj(final JSONObject JSONObj){
		
		RadioBrief radioBrief;
		if(JSONObj==null){
			return null;
		}else{
			radioBrief=new RadioBrief();
		}
		radioBrief.intro=JSONObj.optString("intro");
		radioBrief.lastUpdate=JSONObj.optInt("lastupdate");
		radioBrief.name=JSONObj.optString("name");
		
		final Owner owner=parseOwnerJSONObj(JSONObj.optJSONObject("owner"));
		radioBrief.owner=owner;
		
		// Status defaults to 3 when absent.
		radioBrief.status=JSONObj.optInt("status",3);
		radioBrief.id=JSONObj.optString("id");
		radioBrief.isLoved=JSONObj.optInt("is_loved");
		final JSONArray tagJarr=JSONObj.optJSONArray("tag");
		if(tagJarr!=null && tagJarr.length()>0){
			radioBrief.tag=new ArrayList<String>();
			for(int i=0;i<tagJarr.length();i++){
				// A missing or null tag entry is stored as "".
				radioBrief.tag.add(tagJarr.optString(i,""));
			}
		}
		//Radio img
		radioBrief.radioImg=(getRadioImageById(radioBrief.id));
		return radioBrief;
	}

	public static Owner parseOwnerJSONObj(JSONObject JSONObj) {
		final Owner owner;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			owner=new Owner();
		}
		
		owner.id= JSONObj.optString("id");
		owner.name=JSONObj.optString("name");
		// Status defaults to 1 and lastupdate to 0, the same defaults used for artists and albums.
		owner.status=JSONObj.optInt("status",1);
		owner.lastUpdate=JSONObj.optInt("lastupdate",0);
		return owner;
	} 
	
	public static Radios parseRadiosJSONObj(JSONObject JSONObj) {
		final Radios radios;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			radios = new Radios();
		}
		
		final JSONArray radioJarr = JSONObj.optJSONArray("entries");
		if (radioJarr != null && radioJarr.length() > 0) {
			radios.recommendationRadios =new ArrayList<RadioBrief>();
			for (int i = 0; i < radioJarr.length(); i++) {
				// An entry that is not an object produces a null RadioBrief, which is still added,
				// so the list keeps the JSON positions but can hold nulls.
				final RadioBrief radio =parseRadioBriefJSONObj(radioJarr.optJSONObject(i));
				radios.recommendationRadios.add(radio);
			}
		}
		return radios;
	};
	/**
	 * get radiolist by url
	 * @param url
	 * @return
	 */
	public static Radios initRadiosByUrl(final String url) {
		Radios radios;
		try {
			radios =parseRadiosJSONObj(getJSONObj(url));
		} catch (WSError e) {
			e.printStackTrace();
			return null;
		}
		return radios;
	};
	
	/**
	 * 
	 * @return return recommend radio list, use streamID to fetch radio details.
	 */
	public static Radios getRecommandRadioList(){
		StringBuilder strBuilder=new StringBuilder();
		// Fixed path; the returned radio ids can be passed to getRadioDetailsById.
		strBuilder.append(airplayServerURL).append("/radios/selected.json");
		return initRadiosByUrl(strBuilder.toString());
	}
	
	/**
	 * return trackInfo, getURl can fetch the music url.
	 * @param id
	 * @return TrackPlayInfo object.
	 */
	public static TrackPlayInfo getTrackPlayInfoById(final String id){
		StringBuilder strBuilder=new StringBuilder();
		// The id is appended unencoded, giving B/tracks/<id>/play.json for base B.
		strBuilder.append(airplayServerURL).append("/tracks/").append(id).append("/play.json");
		return initTrackPlayInfoByUrl(strBuilder.toString());
	}
	
	/**
	 * return detail album image info
	 * @param albumId
	 * @return
	 */
	public static AlbumImage getAlbumImageById(final String albumId){
		StringBuilder strBuilder=new StringBuilder();
		// Gives B/albums/<albumId>/images.json for base B.
		strBuilder.append(airplayServerURL).append("/albums/").append(albumId).append("/images.json");
		return initAlbumImgByUrl(strBuilder.toString());
	}
	
	/**
	 * get detail album image info
	 * @param url
	 * @return
	 */
	public static AlbumImage initAlbumImgByUrl(final String url) {
		AlbumImage albumImage;
		try {
			albumImage =parseAlbumImgJSONObj(getJSONObj(url));
		} catch (WSError e) {
			e.printStackTrace();
			return null;
		}
		return albumImage;
	}
	
	public static AlbumImage parseAlbumImgJSONObj(final JSONObject JSONObj){
		final AlbumImage albumImage;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			albumImage = new AlbumImage();
		}
		// Keys h, m and l map to the high, medium and low density URLs; absent keys give "".
		albumImage.hdpiUrl=JSONObj.optString("h","");
		albumImage.mdpiUrl=JSONObj.optString("m","");
		albumImage.ldpiUrl=JSONObj.optString("l","");
		return albumImage;
	}
	
	public static RadioImage getRadioImageById(final String radioId){
		StringBuilder strBuilder=new StringBuilder();
		// Called once from parseRadioBriefJSONObj for every parsed radio.
		strBuilder.append(airplayServerURL).append("/radios/").append(radioId).append("/images.json");
		return initRadioImgByUrl(strBuilder.toString());
	}
	
	/**
	 * get detail radio image info
	 * @param url
	 * @return
	 */
	public static RadioImage initRadioImgByUrl(final String url){
		RadioImage radioImage;
		try {
			radioImage =parseRadioImgJSONObj(getJSONObj(url));
		} catch (WSError e) {
			e.printStackTrace();
			return null;
		}
		return radioImage;
	}
	
	public static RadioImage parseRadioImgJSONObj(final JSONObject JSONObj){
		final RadioImage radioImage;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			radioImage = new RadioImage();
		}
		// Same h/m/l layout as album images.
		radioImage.hdpiUrl=JSONObj.optString("h","");
		radioImage.mdpiUrl=JSONObj.optString("m","");
		radioImage.ldpiUrl=JSONObj.optString("l","");
		return radioImage;
	}
	/**
	 * 
	 * @param url
	 * @return TrackPlay info object with get url method.
	 */
	public static TrackPlayInfo initTrackPlayInfoByUrl(String url) {
		TrackPlayInfo trackPlayInfo;
		try {
			// A WSError, an empty body and a nonzero err_code all give null.
			trackPlayInfo =parseTrackPlayInfo(getJSONObj(url));
		} catch (WSError e) {
			e.printStackTrace();
			return null;
		}
		return trackPlayInfo;
	}
	
	public static ArtistBrief parseArtistBriefJSONObj(JSONObject JSONObj){
		ArtistBrief artist;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			artist = new ArtistBrief();
		}
		artist.id=JSONObj.optString("id");
		artist.name=JSONObj.optString("name");
		// Status defaults to 1 and lastupdate to 0 when absent.
		artist.status=JSONObj.optInt("status",1);
		artist.lastUpdate=JSONObj.optInt("lastupdate", 0);
		return artist;
	}
	
	public static AlbumBrief parseAlbumBriefJSONObj(JSONObject JSONObj){
		AlbumBrief album;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			album = new AlbumBrief();
		}
		album.id=JSONObj.optString("id");
		album.name=JSONObj.optString("name");
		// A non-object artist entry yields a null ArtistBrief that is still added to the list.
		JSONArray artistJSONArr = JSONObj.optJSONArray("artist");
		if (artistJSONArr != null && artistJSONArr.length() > 0) {
			album.artistList = new ArrayList<ArtistBrief>();
			for (int i = 0; i < artistJSONArr.length(); i++) {
				final ArtistBrief artist = parseArtistBriefJSONObj(artistJSONArr.optJSONObject(i));
				album.artistList.add(artist);
			}
		}
		album.status=JSONObj.optInt("status",1);
		album.lastUpdate=JSONObj.optInt("lastupdate", 0);
		return album;
	}
	
	public static TrackPlayInfo parseTrackPlayInfo(JSONObject JSONObj){
		TrackPlayInfo trackPlayInfo;
		if ((JSONObj == null) || (JSONObj.optInt("err_code", 0) != 0)) {
			return null;
		}else{
			trackPlayInfo = new TrackPlayInfo();
		}
		trackPlayInfo.id=JSONObj.optString("id");
		trackPlayInfo.name=JSONObj.optString("name");
		final JSONArray artistJSONArr = JSONObj.optJSONArray("artist");
		if (artistJSONArr != null && artistJSONArr.length() > 0) {
			trackPlayInfo.artistList = new ArrayList<ArtistBrief>();
			for (int i = 0; i < artistJSONArr.length(); i++) {
				final ArtistBrief artist = parseArtistBriefJSONObj(artistJSONArr.optJSONObject(i));
				trackPlayInfo.artistList.add(artist);
			}
		}
		// Null when the "album" key is missing, is not an object or carries a nonzero err_code.
		trackPlayInfo.album=parseAlbumBriefJSONObj(JSONObj.optJSONObject("album"));
		trackPlayInfo.duration=JSONObj.optInt("duration",0);
		trackPlayInfo.status=JSONObj.optInt("status",1);
		trackPlayInfo.lastUpdate=JSONObj.optInt("lastupdate", 0);
		// Quality defaults to "m" and type defaults to "".
		trackPlayInfo.quality=JSONObj.optString("quality","m");
		trackPlayInfo.type=JSONObj.optString("type","");
		trackPlayInfo.expired=JSONObj.optInt("expired", 0);
		final JSONArray urlJSONArr = JSONObj.optJSONArray("url");
		if (urlJSONArr != null && urlJSONArr.length() > 0){
			trackPlayInfo.url = new ArrayList<String>();
			for (int i = 0; i < urlJSONArr.length(); i++) {
				// Play URLs are kept in server order, and missing entries are stored as "".
				trackPlayInfo.url.add(urlJSONArr.optString(i,""));
			}
		}	
		final JSONArray lrcJSONArray =JSONObj.optJSONArray("lrc");
		if (lrcJSONArray != null && lrcJSONArray.length() > 0){
			trackPlayInfo.lrc = new ArrayList<Lyric>();
			for (int i = 0; i < lrcJSONArray.length(); i++) {
				// Each "lrc" element is itself an array rather than an object. A non-array element
				// yields a null Lyric that is still added.
				final Lyric lrc =parseLrcJSONObj(lrcJSONArray.optJSONArray(i));
				trackPlayInfo.lrc.add(lrc);
			}
		}
		return trackPlayInfo;
	}	
	
	/**
	 * 
	 * @param JSONArr
	 * @return
	 */
	public static Lyric parseLrcJSONObj(final JSONArray JSONArr){
		Lyric lyric;
		if(JSONArr==null){
			return null;
		}else{
			lyric = new Lyric();
		}
		// Positional layout: ["x","y","z"] gives language "x", languageName "y" and url "z".
		// Missing positions give "".
		lyric.language= JSONArr.optString(0,"");
		lyric.languageName=JSONArr.optString(1,"");
		lyric.url=JSONArr.optString(2,"");
		return lyric;
	}
	
	
}

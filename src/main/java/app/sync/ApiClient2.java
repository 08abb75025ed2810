/*
 * Talks to the per-account user API over OkHttp and mirrors the answers into the local SQLite
 * store and the per-account preference files. Most fetch methods build a URL whose path carries
 * the content versions already stored, send the request asynchronously, and in the callback hand
 * each JSON item to a static parse method. Items whose status is "d" are deleted and all others
 * are saved, inside one database transaction per response. While parsing, each parser raises a
 * shared Tag to the highest version it saw and names it with the config key that getConfigInt
 * reads for the next URL; that Tag is saved in the same try block as the writes. Handlers receive
 * the body when something changed and null when nothing did, and unsuccessful responses go to
 * handleError. resetCachesForGroups links the group-filtered fetches: when the user's groups
 * change it clears their tables, cached static pages, stored versions and push topic
 * subscriptions.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import app.auth.ResponseListener;
import app.auth.UserService;
import app.model.Article;
import app.model.ArticleCategory;
import app.model.Banner;
import app.model.Conference2;
import app.model.Contact;
import app.model.Contact2;
import app.model.DayForecast;
import app.model.Event;
import app.model.Feedback;
import app.model.NotificationTag;
import app.model.Participant;
import app.model.Partner;
import app.model.Place;
import app.model.Schedule;
import app.model.Score;
import app.model.Section;
import app.model.Session;
import app.model.Speaker;
import app.model.SpeakerCategory;
import app.model.SpeakerRole;
import app.model.Story;
import app.model.Stream;
import app.model.StreamResponse;
import app.model.Tag;
import app.model.Tier;
import app.model.Venue;
import e.a.a.f.chat.ChatRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.PushMessagingService;

/**
 * Extends ApiClient, whose members used here (get, postJson, readJson, deliverJson,
 * deliverFailure, handleError, getConfigInt, saveConfigEntry, buildLangQuery, appContext,
 * mainHandler) carry the HTTP, delivery and config work. This subclass adds the endpoint URLs, the
 * JSON-to-model mapping and the database writes.
 */
public class ApiClient2 extends ApiClient {

	/**
	 * Instantiates a new api client.
	 * 
	 * @param context
	 *            the context
	 */
	public ApiClient2(Context context) {
		// Only the application context is handed to the base class, so a client kept for a long
		// time does not hold on to an Activity or Service that created it.
		super(context.getApplicationContext());
	}

	/**
	 * Save user action.
	 * 
	 * @param handler
	 *            the handler
	 */
	public static void sendUserAction(ApiClient2 apiClient, final ResponseListener handler) {
		// Static, so the caller passes the client explicitly; the base URL comes from the current
		// account and the language query from that client. Unlike the other calls, endpoints are
		// not refreshed first.
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/user-action/set.json" + apiClient.buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			// The body is a fixed user-action record: type 201 with a boolean value of true. A
			// JSONException from put is swallowed and the request is still sent.
			json.put("type", 201);
			json.put("boolean", true);
		} catch (JSONException e2) {
		}
		Call request = apiClient.postJson(url, json);
		// The response is handled by UserCallback, built from this client and the handler, instead
		// of the inline callbacks used elsewhere in this class.
		request.enqueue(new UserCallback(apiClient, handler));
	}

	// - Conference
	/** Fetch.conference */
	public Call fetchConference(final ResponseListener<JSONObject> handler) {
		// Endpoints are refreshed before userApiUrl is read, so the URL reflects the current
		// account; most requests in this class follow the same order.
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// The two version segments come in a fixed order ahead of the file name. With
		// CONFERENCE_VERSION 4 and ADDRESS_VERSION 2 the path ends in
		// "/4/2/conference-with-addresses.json", followed by the language query.
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("CONFERENCE_VERSION")
				+ "/" + getConfigInt("ADDRESS_VERSION")
				+ "/conference-with-addresses.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				// The body is read before the success check so that handleError can receive it
				// when the status is not successful.
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					JSONObject jsonConference = json.optJSONObject("conference");
					JSONArray jsonAddresses = json.optJSONArray("addresses");
					JSONObject willReturn = null;
					// When the response carries neither a conference object nor an address array,
					// nothing is stored and willReturn stays null.
					if (jsonConference != null || jsonAddresses != null) {
						Conference2 conference = null;
						int version = 0;
						String versionKey = null;
						if (jsonConference != null) {
							// enabled is set to 1 for every conference that arrives; the other
							// fields copy the strings of the same names.
							conference = new Conference2();
							conference.enabled = 1;
							conference.name = AppUtils.optString(jsonConference, "name");
							conference.descriptionText = AppUtils.optString(jsonConference, "description");
							conference.link = AppUtils.optString(jsonConference, "link");
							conference.startDate = AppUtils.optString(jsonConference, "startDate");
							conference.endDate = AppUtils.optString(jsonConference, "endDate");
							conference.socialFacebook = AppUtils.optString(jsonConference, "socialFacebook");
							conference.socialGoogle = AppUtils.optString(jsonConference, "socialGoogle");
							conference.socialTwitter = AppUtils.optString(jsonConference, "socialTwitter");
							conference.socialLinkedIn = AppUtils.optString(jsonConference, "socialLinkedIn");
							conference.socialEmail = AppUtils.optString(jsonConference, "socialEmail");
							conference.socialYouTube = AppUtils.optString(jsonConference, "socialYouTube");
							conference.socialInstagram = AppUtils.optString(jsonConference, "socialInstagram");
							conference.activitiesDescription = AppUtils.optString(jsonConference, "activitiesDescription");
							conference.productsDescription = AppUtils.optString(jsonConference, "productsDescription");
							conference.hotelMatchingDescription = AppUtils.optString(jsonConference, "hotelMatchingDescription");
							conference.photo = AppUtils.optString(jsonConference, "photo");
							AppUtils.optString(jsonConference, "status");
							// A missing or non-positive version becomes 0, which can never beat a
							// stored value of 0 or more in the comparison further down.
							version = jsonConference.optInt("version");
							if (version <= 0) {
								version = 0;
							}
							versionKey = "CONFERENCE_VERSION";
						}
						// With no conference and an empty address list there is nothing to write,
						// so json is nulled and the handler later receives null.
						if (conference == null && (jsonAddresses == null || jsonAddresses.length() <= 0)) {
							json = null;
						}
						else {
							final DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
							try {
								// All address and conference writes share one transaction. If any
								// of them throws, the exception is reported silently to ACRA and
								// endTransaction in finally rolls the whole batch back, because
								// setTransactionSuccessful was never reached.
								dataStorage.getWritableDatabase().beginTransaction();
								// versionAddress is filled by parseAddress with the highest
								// address version and the key "ADDRESS_VERSION"; when the array is
								// empty it keeps its initial state.
								Tag versionAddress = new Tag();
								if (!AppUtils.isEmpty(jsonAddresses)) {
									for (int i = 0, count = jsonAddresses.length(); i < count; i++) {
										Place address = parseAddress(jsonAddresses.optJSONObject(i), versionAddress);
										// Status "d" marks a deletion on the server; any other
										// status is written as an insert or update.
										if (address.status.compareTo("d") == 0) {
											dataStorage.deleteAddress(address);
										}
										else {
											dataStorage.saveAddress(address);
										}
									}
								}
								if (conference != null) {
									dataStorage.saveConference(conference);
								}
								// The conference is read back from the database instead of reusing
								// the parsed object, so the static DatabaseHelper.conference holds
								// the merged stored state, including addresses that did not come
								// in this response. If no conference is stored, the cache becomes
								// null.
								Conference2 loaded = dataStorage.loadConference();
								if (loaded != null) {
									loaded.addresses = dataStorage.loadAddresses();
								}
								DatabaseHelper.conference = loaded;
								// keep versions in sync
								dataStorage.getWritableDatabase().setTransactionSuccessful();
								// Here the address version is saved after the transaction is
								// marked successful but still inside the try; if saveConfigEntry
								// throws, the catch reports it and the already-marked writes are
								// still committed by endTransaction.
								saveConfigEntry(versionAddress);
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}
						}
						// The conference version is written straight to the per-user config prefs
						// under versionKey + language, and only when it is higher than the stored
						// value.
						if (!TextUtils.isEmpty(versionKey)) {
							// Example: with "en" as the language and 4 stored under
							// "CONFERENCE_VERSIONen", a version of 6 is written, while a version
							// of 3 leaves 4 in place.
							PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
							if (version > prefs.getInt(versionKey + MKApp.instance.getAccountInfo().language, 0)) {
								prefs.putInt(versionKey + MKApp.instance.getAccountInfo().language, version);
							}
						}
						willReturn = json;
					}
					// The refresh timestamp is written on every successful response, even when
					// nothing changed, provided the app config is loaded.
					AppConfig appConfig = MKApp.instance.getAppConfig();
					if (appConfig != null) {
						appConfig.prefs.putLong("refreshConferenceData", System.currentTimeMillis());
					}
					// willReturn is null when nothing arrived and the full body otherwise.
					deliverJson(handler, willReturn);
				}
				else {
					// The lambda repeats this same fetch with the same handler and is handed to
					// handleError together with the response and its body.
					handleError(response, json, handler, () -> fetchConference(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// Failures without any HTTP response, such as a lost connection, reach
				// deliverFailure without a body.
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps one address object onto a Place. Several Place fields take JSON keys of other names
	 * (streetName takes "building_nb", postalCode takes "email", city takes "postal_code", website
	 * takes "icon", description takes the pin color), so code reading a Place must follow this
	 * mapping rather than the field names. Missing numeric keys give 0, NaN for the coordinates,
	 * or false.
	 */
	public final Place parseAddress(JSONObject jsonAddress, Tag version) {
		Place address = new Place();
		address.id = jsonAddress.optInt("id");
		address.streetName = AppUtils.optString(jsonAddress, "building_nb");
		address.region = AppUtils.optString(jsonAddress, "city");
		address.district = AppUtils.optString(jsonAddress, "country");
		address.postalCode = AppUtils.optString(jsonAddress, "email");
		address.locality = AppUtils.optString(jsonAddress, "link");
		address.building = AppUtils.optString(jsonAddress, "name");
		address.entrance = AppUtils.optString(jsonAddress, "phone");
		address.city = AppUtils.optString(jsonAddress, "postal_code");
		address.streetType = AppUtils.optString(jsonAddress, "street");
		address.latitude = jsonAddress.optDouble("latitude");
		address.longitude = jsonAddress.optDouble("longitude");
		address.houseNumber = AppUtils.optString(jsonAddress, "local_nb");
		address.status = AppUtils.optString(jsonAddress, "status");
		address.website = AppUtils.optString(jsonAddress, "icon");
		// isMain is stored as 1 or 0 in capacity.
		address.capacity = jsonAddress.optBoolean("isMain") ? 1 : 0;
		// The pin color wins; iconColor is only used when pinColor is empty.
		address.description = AppUtils.optString(jsonAddress, "pinColor");
		if (TextUtils.isEmpty(address.description)) {
			address.description = AppUtils.optString(jsonAddress, "iconColor");
		}
		address.title = AppUtils.optString(jsonAddress, "oneLineAddress");
		// A bare hex value gets a leading "#": "FF0000" becomes "#FF0000", while "#00FF00" is left
		// alone. The check uses contains, so a "#" anywhere in the text also suppresses the
		// prefix.
		if (!TextUtils.isEmpty(address.description) && !address.description.contains("#")) {
			address.description = "#" + address.description;
		}

		// version may be null, as parseHotel passes it, so the addresses nested in hotels never
		// move the address version. Otherwise the Tag keeps the highest version seen: items with
		// versions 3, 7 and 5 leave id 7.
		if (version != null) {
			int countAddresses = jsonAddress.optInt("version");
			if (version.id < countAddresses) {
				version.id = countAddresses;
			}
			version.name = "ADDRESS_VERSION";
		}
		return address;
	}

	// - AGENDA
	public Call fetchAgenda(JSONArray groups, final ResponseListener<JSONObject> handler) {
		// The body is {"groups": [ids]} built by toIdArray, or {} when groups is null; a
		// JSONException is only printed and the request still goes out.
		JSONObject jsonGroups = new JSONObject();
		if (groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		MKApp.instance.getAccountInfo().refreshEndpoints();
		// Twelve version segments follow the base URL in a fixed order, and most match a key that
		// a parser below gives its Tag, so saving those Tags changes what the next request sends.
		// Swapping two getConfigInt calls would send each version in the other's slot.
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("AGENDA_CATEGORIES_VERSION") + "/" + getConfigInt("AGENDA_ITEMS_VERSION")
				+ "/" + getConfigInt("SPEAKERS_CATEGORY_VERSION") + "/" + getConfigInt("SPEAKERS_VERSION") + "/" + getConfigInt("ROOMS_VERSION") + "/" + getConfigInt("MATERIALS_VERSION") + "/" + getConfigInt("PARTICIPANTS_VERSION")
				+ "/" + getConfigInt("TAG_VERSION") + "/" + getConfigInt("SURVEY_VERSION") + "/" + getConfigInt("QUESTION_VERSION") + "/" + getConfigInt("ANSWER_VERSION") + "/" + getConfigInt("SPEAKERS_ROLE_VERSION")
				+ "/agenda-update.json" + buildLangQuery();
		Call request = postJson(url, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				JSONObject willReturn = null;

				if (response.isSuccessful()) {
					// Only a plain 200 is parsed; any other 2xx status falls through with
					// willReturn null.
					if (response.code() == 200) {
						willReturn = json;

						final JSONArray agenda_categories = json.optJSONArray("agenda_categories");
						final JSONArray agenda_items = json.optJSONArray("agenda_items");
						final JSONArray speakers = json.optJSONArray("speakers");
						final JSONArray speaker_roles = json.optJSONArray("speaker_roles");
						final JSONArray rooms = json.optJSONArray("rooms");

						final JSONArray speaker_categories = json.optJSONArray("speaker_categories");
						final JSONArray materials = json.optJSONArray("material_items");
						final JSONArray tags = json.optJSONArray("tags");
						final JSONArray users = json.optJSONArray("users");
						final JSONArray groups = json.optJSONArray("groups");

						final JSONArray myAgendaItems = json.optJSONArray("myAgendaItems");
						String myAgendaItemsString = MKApp.instance.getAppConfig().prefs.getString("myAgendaItems", "");
						// Both sides become "[]" when absent or empty, so a missing field and an
						// empty stored string compare equal. Any other textual difference,
						// including a different order of the same ids, counts as a change.
						boolean myAgendaItemsChanged = !TextUtils.equals(myAgendaItems != null ? myAgendaItems.toString() : "[]", myAgendaItemsString == null || myAgendaItemsString.compareTo("") == 0 ? "[]" : myAgendaItemsString);
						// The stored copy is only replaced when the response carries the field; an
						// absent field keeps the previous list.
						if (myAgendaItems != null) {
							MKApp.instance.getAppConfig().prefs.putString("myAgendaItems", myAgendaItems.toString());
						}

						// PostNotification receives the whole response before any database work
						// starts.
						new PostNotification(appContext).store(json);

						// The static category cache is dropped as soon as categories arrive and
						// rebuilt after the transaction, so the old list is not served once new
						// categories exist.
						if (!AppUtils.isEmpty(agenda_categories)) {
							DatabaseHelper.agendaCategories = null;
						}
						// The database is only touched when at least one array has items or a
						// groups array is present; with groups alone, resetCachesForGroups runs
						// but every loop below is skipped.
						if (groups != null
								|| !AppUtils.isEmpty(agenda_categories) || !AppUtils.isEmpty(agenda_items) || !AppUtils.isEmpty(speakers) || !AppUtils.isEmpty(speaker_roles) || !AppUtils.isEmpty(rooms)
								|| !AppUtils.isEmpty(speaker_categories) || !AppUtils.isEmpty(materials) || !AppUtils.isEmpty(tags) || !AppUtils.isEmpty(users)) {
							final DatabaseHelper dataStorage = MKApp.instance.getDataStorage();

							if (groups != null) {
								// The group check compares the groups stored for the user with the
								// response's groups, not the groups sent in the body, and it runs
								// before the transaction opens.
								resetCachesForGroups(appContext, UserService.getGroupsArray(), json, dataStorage);
							}
							try {
								dataStorage.getWritableDatabase().beginTransaction();

								// Each content type has its own Tag, and none of them is saved
								// until every loop has finished without an exception.
								Tag versionAgendaCategory = new Tag();
								if (!AppUtils.isEmpty(agenda_categories)) {
									for (int i = 0, count = agenda_categories.length(); i < count; i++) {
										Schedule agendaCategory = parseAgendaCategory(ApiClient2.this, agenda_categories.optJSONObject(i), versionAgendaCategory);
										// Agenda categories carry their status in photo, so "d"
										// there means delete.
										if (agendaCategory.photo.compareTo("d") == 0) {
											dataStorage.deleteAgendaCategory(agendaCategory.id);
										}
										else {
											dataStorage.saveAgendaCategory(agendaCategory);
										}
									}
								}

								Tag versionAgendaItem = new Tag();
								if (!AppUtils.isEmpty(agenda_items)) {
									for (int i = 0, count = agenda_items.length(); i < count; i++) {
										Session agendaItem = parseAgendaItem(ApiClient2.this, agenda_items.optJSONObject(i), versionAgendaItem);
										// Speaker links are removed in both branches: on delete to
										// drop the links of a removed item, on save so they are
										// rebuilt from this response instead of piling up.
										if (agendaItem.status.compareTo("d") == 0) {
											dataStorage.deleteAgendaItem(agendaItem.id);
											dataStorage.deleteAgendaItemSpeakers(agendaItem.id);
										}
										else {
											dataStorage.deleteAgendaItemSpeakers(agendaItem.id);
											dataStorage.saveAgendaItem(agendaItem);
											// agendaItem.video holds the raw agendaItemSpeakers
											// text. If that text is not a JSON array, the
											// constructor throws JSONException, which reaches the
											// catch and rolls back the whole agenda batch. Each
											// entry links the item to its speakerId, or to 0 when
											// the key is missing.
											JSONArray agendaItemSpeakers = new JSONArray(agendaItem.video);
											for (int j = 0; j < agendaItemSpeakers.length(); j++) {
												dataStorage.saveAgendaItemSpeaker(agendaItem.id, agendaItemSpeakers.getJSONObject(j).optInt("speakerId"));
											}
										}
									}
								}

								Tag versionSpeakerRole = new Tag();
								if (!AppUtils.isEmpty(speaker_roles)) {
									for (int i = 0, count = speaker_roles.length(); i < count; i++) {
										final JSONObject jsonSpeaker_role = speaker_roles.optJSONObject(i);
										final SpeakerRole speakerRole = parseSpeakerRole(ApiClient2.this, jsonSpeaker_role, versionSpeakerRole);
										// Speaker roles expose their status through getStatus; "d"
										// removes the role by id.
										if (speakerRole.getStatus().compareTo("d") == 0) {
											dataStorage.deleteSpeakerRole(speakerRole.getId());
										}
										else {
											dataStorage.saveSpeakerRole(speakerRole);
										}
									}
								}

								Tag versionSpeakerCategory = new Tag();
								if (!AppUtils.isEmpty(speaker_categories)) {
									for (int i = 0, count = speaker_categories.length(); i < count; i++) {
										final JSONObject jsonSpeaker_category = speaker_categories.optJSONObject(i);
										final SpeakerCategory speakerCategory = parseSpeakerCategory(ApiClient2.this, jsonSpeaker_category, versionSpeakerCategory);
										if (speakerCategory.status.compareTo("d") == 0) {
											dataStorage.deleteSpeakerCategory(speakerCategory.id);
										}
										else {
											dataStorage.saveSpeakerCategory(speakerCategory);
										}
									}
								}

								Tag versionSpeakers = new Tag();
								if (!AppUtils.isEmpty(speakers)) {
									for (int i = 0, count = speakers.length(); i < count; i++) {
										final JSONObject jsonSpeaker = speakers.optJSONObject(i);
										final Speaker speaker = parseSpeaker(ApiClient2.this, jsonSpeaker, versionSpeakers);
										// Speaker-to-category links are cleared on delete and on
										// save, then rebuilt from the speaker's own
										// "speaker_categories" array.
										if (speaker.status.compareTo("d") == 0) {
											dataStorage.deleteSpeaker(speaker.id);
											dataStorage.deleteSpeakerToCategoryBySpeaker(speaker.id);
										}
										else {
											dataStorage.saveSpeaker(speaker);
											dataStorage.deleteSpeakerToCategoryBySpeaker(speaker.id);
											// The array is read again from the raw JSON because
											// parseSpeaker does not keep it. A missing array
											// throws NullPointerException and a non-numeric entry
											// throws NumberFormatException; both reach the catch
											// and roll back the batch.
											JSONArray categories = speakers.optJSONObject(i).optJSONArray("speaker_categories");
											for (int j = 0, jcount = categories.length(); j < jcount; j++) {
												String userBadgeId = categories.optString(j);
												dataStorage.saveSpeakerToCategory(speaker.id, Integer.parseInt(userBadgeId));
											}
										}
									}
								}

								Tag versionRoom = new Tag();
								if (!AppUtils.isEmpty(rooms)) {
									for (int i = 0, count = rooms.length(); i < count; i++) {
										final JSONObject jsonRoom = rooms.optJSONObject(i);
										final Venue room = parseRoom(ApiClient2.this, jsonRoom, versionRoom);
										// Rooms keep their status in city.
										if (room.city.compareTo("d") == 0) {
											dataStorage.deleteRoom(room.id);
										}
										else {
											dataStorage.saveRoom(room);
										}
									}
								}

								Tag versionMaterial = new Tag();
								if (!AppUtils.isEmpty(materials)) {
									for (int i = 0, count = materials.length(); i < count; i++) {
										final JSONObject jsonMaterial = materials.optJSONObject(i);
										final Section material = parseMaterial(ApiClient2.this, jsonMaterial, versionMaterial);
										if (material.status.compareTo("d") == 0) {
											// The downloaded file is removed before the row;
											// File.delete simply returns false when nothing was
											// downloaded.
											FileDownloader.getMaterialFile(appContext, material, "").delete();
											dataStorage.deleteMaterial(material.id);
										}
										else {
											dataStorage.saveMaterial(material);
										}
									}
								}

								Tag versionTag = new Tag();
								if (!AppUtils.isEmpty(tags)) {
									for (int i = 0, count = tags.length(); i < count; i++) {
										Feedback feedback = parseTag(tags.optJSONObject(i), versionTag);
										// Tags keep their status in text.
										if (feedback.text.compareTo("d") == 0) {
											dataStorage.deleteTag(feedback.id);
										}
										else {
											dataStorage.saveTag(feedback);
										}
									}
								}

								Tag versionUser = new Tag();
								if (!AppUtils.isEmpty(users)) {

									// The tag list is loaded after the tag loop has run in this
									// transaction, so parseParticipant can resolve ids of tags
									// that arrived in the same response.
									ArrayList<Feedback> tagList = dataStorage.loadTags();

									for (int i = 0, count = users.length(); i < count; i++) {
										Participant participant = parseParticipant(users.optJSONObject(i), tagList, versionUser);
										// A participant is removed when it is deleted on the
										// server or no longer public; only public, live entries
										// are kept.
										if (participant.status.compareTo("d") == 0 || participant.isPublic == 0) {
											dataStorage.deleteParticipant(participant.id);
										}
										else {
											dataStorage.saveParticipant(participant);
										}
									}
								}

								// keep versions in sync
								saveConfigEntry(versionAgendaCategory);
								// The versions are saved only after all loops succeeded and before
								// the commit mark, so a failure in any loop leaves both the rows
								// and the versions unchanged and the next request asks for the
								// same data again.
								saveConfigEntry(versionAgendaItem);
								saveConfigEntry(versionSpeakerCategory);
								saveConfigEntry(versionSpeakerRole);
								saveConfigEntry(versionSpeakers);
								saveConfigEntry(versionRoom);
								saveConfigEntry(versionTag);
								saveConfigEntry(versionMaterial);
								saveConfigEntry(versionUser);
								dataStorage.getWritableDatabase().setTransactionSuccessful();
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}

							// The caches are rebuilt after endTransaction, so they read committed
							// data; after a rollback they reload the previous rows.
							if (!AppUtils.isEmpty(agenda_categories)) {
								DatabaseHelper.agendaCategories = dataStorage.loadAgendaCategories();
							}
							if (!AppUtils.isEmpty(agenda_items)) {
								// Agenda groups are reloaded and filtered only when agenda items
								// arrived.
								DatabaseHelper.filterAgendaGroups(dataStorage.loadAgendaGroups());
							}
							if (!AppUtils.isEmpty(tags)) {
								dataStorage.reloadTags();
							}
						}

						// The points refresh broadcast goes out for every 200 response, whether or
						// not anything changed.
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_REFRESH_POINTS"));

						// Only categories, items, speakers, rooms and the personal agenda list
						// decide the result: a response that changes only tags, materials, roles,
						// speaker categories or users still yields null.
						if (AppUtils.isEmpty(agenda_categories) && AppUtils.isEmpty(agenda_items) && AppUtils.isEmpty(speakers) && AppUtils.isEmpty(rooms) && !myAgendaItemsChanged) {
							willReturn = null;
						}
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchAgenda(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps one agenda item onto a Session. Many Session fields take keys of other names (typeId
	 * takes "room_id", photo the additional speakers, video the raw agendaItemSpeakers text,
	 * location the participants, speakerId the highlight color), and fetchAgenda depends on status
	 * and video being filled here.
	 */
	public static Session parseAgendaItem(ApiClient2 apiClient, JSONObject agendaItem, Tag version) {
		Session session = new Session();

		session.id = agendaItem.optInt("id");
		session.categoryId = agendaItem.optInt("category_id");
		session.typeId = agendaItem.optInt("room_id");
		session.photo = AppUtils.optString(agendaItem, "additional_speakers");
		session.video = AppUtils.optString(agendaItem, "agendaItemSpeakers");
		session.title = AppUtils.optString(agendaItem, "title");
		session.description = AppUtils.optString(agendaItem, "description");
		session.createdAt = agendaItem.optLong("start_ts");
		session.updatedAt = agendaItem.optLong("end_ts");
		session.approved = agendaItem.optBoolean("ratable");
		session.published = agendaItem.optBoolean("show_rate");
		session.pinned = agendaItem.optBoolean("askable");
		session.active = agendaItem.optBoolean("hideDates");
		session.cost = agendaItem.optDouble("latitude");
		session.discountedCost = agendaItem.optDouble("longitude");
		session.paid = agendaItem.optBoolean("highlighted");
		session.maxParticipants = agendaItem.optInt("amountLimit");
		session.amountLimitPerRegister = agendaItem.optInt("amountLimitPerRegister");
		session.participantsCount = agendaItem.optInt("usedCounter");
		session.registrationOpen = agendaItem.optBoolean("canRegister");
		session.location = AppUtils.optString(agendaItem, "participants");
		// The groupIds text loses spaces, newlines and quotes, and each comma becomes "][": "[1,
		// 2]" becomes "[1][2]". Every id then has its own brackets, so a search for "[2]" does not
		// match inside "[12]".
		session.room = AppUtils.optString(agendaItem, "groupIds").replace(" ", "").replace("\n", "").replace("\"", "").replace(",", "][");
		session.speakerName = AppUtils.optString(agendaItem, "photo");
		session.recorded = agendaItem.optBoolean("showHighlightedLogoList");
		String highlightedColor = AppUtils.optString(agendaItem, "highlightedColor");
		// An empty color gives 0; otherwise a "#" is added when missing and the text is parsed to
		// an ARGB int, so "FF8800" is parsed as "#FF8800". Color.parseColor throws
		// IllegalArgumentException on unknown text, which travels up to the caller's catch.
		session.speakerId = TextUtils.isEmpty(highlightedColor) ? 0 : Color.parseColor((highlightedColor.contains("#") ? "" : "#") + highlightedColor);
		session.capacity = agendaItem.optInt("streamType");
		session.language = AppUtils.optString(agendaItem, "streamCode");
		session.subtitle = AppUtils.optString(agendaItem, "streamPassword");
		session.sortOrder = agendaItem.optInt("chatRoomId");
		session.status = AppUtils.optString(agendaItem, "status");
		// level keeps the item's own version, and the same value raises the shared Tag below.
		session.level = agendaItem.optInt("version");

		int countVersion = agendaItem.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "AGENDA_ITEMS_VERSION";

		return session;
	}

	/**
	 * Category status goes into photo, the color into video and the text color into description;
	 * fetchAgenda tests photo for "d".
	 */
	public static Schedule parseAgendaCategory(ApiClient2 apiClient, JSONObject agendaCategory, Tag version) {
		Schedule category = new Schedule();
		category.id = agendaCategory.optInt("id");
		category.name = AppUtils.optString(agendaCategory, "name");
		category.position = agendaCategory.optInt("position");
		category.photo = AppUtils.optString(agendaCategory, "status");
		category.video = AppUtils.optString(agendaCategory, "color");
		category.description = AppUtils.optString(agendaCategory, "text_color");
		// complete # in color code
		if (!TextUtils.isEmpty(category.description) && !category.description.contains("#")) {
			category.description = "#" + category.description;
		}
		int countVersion = agendaCategory.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "AGENDA_CATEGORIES_VERSION";
		return category;
	}

	/**
	 * The role is built in one step through its constructor; only the shared Tag is updated
	 * afterwards.
	 */
	public static SpeakerRole parseSpeakerRole(ApiClient2 apiClient, JSONObject speaker_role, Tag version) {
		SpeakerRole role = new SpeakerRole(speaker_role.optInt("id"), AppUtils.optString(speaker_role, "name"), AppUtils.optString(speaker_role, "status"));
		int countVersion = speaker_role.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "SPEAKERS_ROLE_VERSION";

		return role;
	}

	public static SpeakerCategory parseSpeakerCategory(ApiClient2 apiClient, JSONObject jsonSpeakerCategory, Tag version) {
		SpeakerCategory category = new SpeakerCategory();
		category.id = jsonSpeakerCategory.optInt("id");
		category.name = AppUtils.optString(jsonSpeakerCategory, "name");
		category.color = AppUtils.optString(jsonSpeakerCategory, "color");
		category.textHex = AppUtils.optString(jsonSpeakerCategory, "text_color");
		category.position = jsonSpeakerCategory.optInt("position");
		category.status = AppUtils.optString(jsonSpeakerCategory, "status");
		int countVersion = jsonSpeakerCategory.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "SPEAKERS_CATEGORY_VERSION";
		return category;
	}

	/**
	 * The social fields and link are trimmed, so whitespace around them is dropped before storage.
	 */
	public static Speaker parseSpeaker(ApiClient2 apiClient, JSONObject speakerJson, Tag version) {
		Speaker speaker = new Speaker();
		speaker.id = speakerJson.optInt("id");
		speaker.name = AppUtils.optString(speakerJson, "name");
		speaker.firstName = AppUtils.optString(speakerJson, "firstName");
		speaker.lastName = AppUtils.optString(speakerJson, "lastName");
		speaker.prefix = AppUtils.optString(speakerJson, "prefix");
		speaker.description = AppUtils.optString(speakerJson, "description");
		speaker.title = AppUtils.optString(speakerJson, "title");
		speaker.photo = AppUtils.optString(speakerJson, "photo");
		speaker.position = speakerJson.optInt("position");
		speaker.status = AppUtils.optString(speakerJson, "status");
		speaker.inList = speakerJson.optBoolean("in_list") ? 1 : 0;
		speaker.socialFacebook = AppUtils.optString(speakerJson, "socialFacebook").trim();
		speaker.socialGoogle = AppUtils.optString(speakerJson, "socialGoogle").trim();
		speaker.socialTwitter = AppUtils.optString(speakerJson, "socialTwitter").trim();
		speaker.socialLinkedIn = AppUtils.optString(speakerJson, "socialLinkedIn").trim();
		speaker.socialEmail = AppUtils.optString(speakerJson, "socialEmail").trim();
		speaker.socialPhone = AppUtils.optString(speakerJson, "socialPhone").trim();
		speaker.socialYouTube = AppUtils.optString(speakerJson, "socialYouTube").trim();
		speaker.socialInstagram = AppUtils.optString(speakerJson, "socialInstagram").trim();
		speaker.link = AppUtils.optString(speakerJson, "link").trim();
		speaker.user = speakerJson.optInt("user");
		// A non-empty prefix, first or last name replaces the server's "name" with those parts
		// joined by single spaces in that order: prefix "Dr", first "Ann" and no last name give
		// "Dr Ann" once the trailing space is trimmed. The server's name stays only when all three
		// are empty.
		boolean f = !TextUtils.isEmpty(speaker.firstName);
		boolean l = !TextUtils.isEmpty(speaker.lastName);
		boolean p = !TextUtils.isEmpty(speaker.prefix);

		if (f || l || p) {
			StringBuilder name = new StringBuilder();
			if (p) {
				name.append(speaker.prefix);
				name.append(" ");
			}
			if (f) {
				name.append(speaker.firstName);
				name.append(" ");
			}
			if (l) {
				name.append(speaker.lastName);
				name.append(" ");
			}
			speaker.name = name.toString().trim();
		}

		int countVersion = speakerJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "SPEAKERS_VERSION";
		return speaker;
	}

	/**
	 * Room colors sit in address (color) and phone (text_color), the position in capacity and the
	 * status in city.
	 */
	public static Venue parseRoom(ApiClient2 apiClient, JSONObject roomJson, Tag version) {
		Venue room = new Venue();
		room.id = roomJson.optInt("id");
		room.name = AppUtils.optString(roomJson, "name");
		room.address = AppUtils.optString(roomJson, "color");
		room.phone = AppUtils.optString(roomJson, "text_color");

		// Both colors get a leading "#" when they have none, as in parseAddress.
		if (!TextUtils.isEmpty(room.address) && !room.address.contains("#")) {
			room.address = "#" + room.address;
		}

		if (!TextUtils.isEmpty(room.phone) && !room.phone.contains("#")) {
			room.phone = "#" + room.phone;
		}

		room.capacity = roomJson.optInt("position");
		room.city = AppUtils.optString(roomJson, "status");
		int countVersion = roomJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "ROOMS_VERSION";
		return room;
	}

	/**
	 * The boolean flags become 1 or 0, and agenda_item_id links the material to an agenda item.
	 */
	public static Section parseMaterial(ApiClient2 apiClient, JSONObject agendaMaterialJson, Tag version) {
		Section material = new Section();
		material.id = agendaMaterialJson.optInt("id");
		material.name = AppUtils.optString(agendaMaterialJson, "name");
		material.url = AppUtils.optString(agendaMaterialJson, "url");
		material.onlyLogged = agendaMaterialJson.optBoolean("only_logged") ? 1 : 0;
		material.showInGeneral = agendaMaterialJson.optBoolean("show_in_general") ? 1 : 0;
		material.status = AppUtils.optString(agendaMaterialJson, "status");
		material.size = AppUtils.optString(agendaMaterialJson, "file_size");
		material.agendaItemId = agendaMaterialJson.optInt("agenda_item_id");
		material.position = agendaMaterialJson.optInt("position");
		int countVersion = agendaMaterialJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "MATERIALS_VERSION";
		return material;
	}

	// - ARTICLES

	/** Fetch.articles */
	public Call fetchArticles(final JSONArray groups, final ResponseListener<JSONObject> handler) {
		// The body is {"groups": [ids]}, or {} when no groups are given; a JSONException is only
		// printed.
		JSONObject jsonGroups = new JSONObject();
		if (groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		MKApp.instance.getAccountInfo().refreshEndpoints();
		// The category version comes before the article version in the path.
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("ARTICLES_CATEGORIES_VERSION") + "/" + getConfigInt("ARTICLES_VERSION")
				+ "/articles-integrated.json" + buildLangQuery();
		Call request = postJson(url, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				final JSONObject json = readJson(response);
				final JSONObject willReturn;

				if (response.isSuccessful()) {
					if (response.code() == 200) {
						DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
						// The caller's groups are compared with the response's groups first; a
						// change empties the Article table and drops its stored version, and this
						// response then refills the table.
						resetCachesForGroups(appContext, groups, json, dataStorage);

						// my_votes is kept as raw text and only replaced when the response
						// contains it.
						final JSONArray jsonMyVotes = json.optJSONArray("my_votes");
						if (jsonMyVotes != null) {
							MKApp.instance.getAppConfig().prefs.putString("myVotes", jsonMyVotes.toString());
						}

						JSONArray article_categories = json.optJSONArray("article_categories");
						JSONArray articles = json.optJSONArray("articles");
						// The transaction is opened only when at least one of the two arrays has
						// items.
						if (!AppUtils.isEmpty(article_categories) || !AppUtils.isEmpty(articles)) {
							try {
								dataStorage.getWritableDatabase().beginTransaction();
								Tag versionArticleCategoty = new Tag();
								if (!AppUtils.isEmpty(article_categories)) {
									for (int i = 0, count = article_categories.length(); i < count; i++) {
										ArticleCategory articleCategory = parseArticleCategory(ApiClient2.this, article_categories.optJSONObject(i), versionArticleCategoty);
										// Article categories and articles both carry their status
										// in status, and "d" deletes by id.
										if (articleCategory.status.compareTo("d") == 0) {
											dataStorage.deleteArticleCategory(articleCategory.id);
										}
										else {
											dataStorage.saveArticleCategory(articleCategory);
										}
									}
								}

								Tag versionArticle = new Tag();
								if (!AppUtils.isEmpty(articles)) {
									for (int i = 0, count = articles.length(); i < count; i++) {
										Article article = parseArticle(ApiClient2.this, articles.optJSONObject(i), versionArticle);
										if (article.status.compareTo("d") == 0) {
											dataStorage.deleteArticle(article.id);
										}
										else {
											dataStorage.saveArticle(article);
										}
									}
								}
								// keep versions in sync
								saveConfigEntry(versionArticleCategoty);
								saveConfigEntry(versionArticle);
								dataStorage.getWritableDatabase().setTransactionSuccessful();
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}
						}

						// null tells the handler that nothing changed. The body is returned
						// whenever either array has items, even if the transaction rolled back.
						if (AppUtils.isEmpty(article_categories) && AppUtils.isEmpty(articles)) {
							willReturn = null;
						}
						else {
							willReturn = json;
						}
					}
					else {
						// Any 2xx status other than 200 is treated as no change.
						willReturn = null;
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchArticles(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	public static ArticleCategory parseArticleCategory(ApiClient2 apiClient, JSONObject jsonArticleCategory, Tag version) {
		ArticleCategory category = new ArticleCategory();
		category.id = jsonArticleCategory.optInt("id");
		category.name = AppUtils.optString(jsonArticleCategory, "name");
		category.description = AppUtils.optString(jsonArticleCategory, "description");
		category.position = jsonArticleCategory.optInt("position");

		category.voteStartsAt = jsonArticleCategory.optInt("voteStartsAt");
		category.voteEndsAt = jsonArticleCategory.optInt("voteEndsAt");
		category.showPublishedDate = jsonArticleCategory.optBoolean("show_published_date", true);
		category.voteable = jsonArticleCategory.optBoolean("voteable", false) ? 1 : 0;
		category.voteMax = jsonArticleCategory.optInt("voteMax");

		category.status = AppUtils.optString(jsonArticleCategory, "status");
		category.groupIds = AppUtils.optString(jsonArticleCategory, "groupIds");
		int countVersion = jsonArticleCategory.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "ARTICLES_CATEGORIES_VERSION";
		return category;
	}

	public static Article parseArticle(ApiClient2 apiClient, JSONObject jsonArticle, Tag version) {
		Article article = new Article();
		article.id = jsonArticle.optInt("id");
		article.title = AppUtils.optString(jsonArticle, "title");
		article.shortDescription = AppUtils.optString(jsonArticle, "short_description");
		article.description = AppUtils.optString(jsonArticle, "description");
		article.categoryId = jsonArticle.optInt("category_id");
		article.photo = AppUtils.optString(jsonArticle, "photo");
		article.video = AppUtils.optString(jsonArticle, "video");
		article.videoAlt = AppUtils.optString(jsonArticle, "videoAlt");
		article.publishedAt = jsonArticle.optInt("publishedAt_ts");
		article.status = AppUtils.optString(jsonArticle, "status");

		int countVersion = jsonArticle.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "ARTICLES_VERSION";

		return article;
	}

	/**
	 * Rates an agenda item. The comment is optional and left out when empty; the device type and
	 * app version are always attached.
	 */
	public void rateAgendaItem(final int agenda_item_id, final int rate, final String comment, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/agenda-item-rate.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			json.put("agenda_item_id", agenda_item_id);
			json.put("rate", rate);
			json.put("device_type", "android");
			json.put("app_version", "1.22.8");
			if (!TextUtils.isEmpty(comment)) {
				json.put("comment", comment);
			}
		}
		catch (JSONException e) {
		}
		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					// The handler gets the response body as it came, with no local storage.
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> rateAgendaItem(agenda_item_id, rate, comment, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	public Call fetchAgendaItemQuestions(final int agenda_item_id, final ResponseListener<ArrayList<Score>> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// The agenda item id is part of the path, ahead of the file name.
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + agenda_item_id + "/agenda-items-questions.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					// A missing questions array gives an empty list rather than null.
					JSONArray questions = json.optJSONArray("questions");
					ArrayList<Score> proposed_questions = new ArrayList<Score>();
					if (questions != null) {
						for (int i = 0; i < questions.length(); i++) {
							JSONObject jsonQuestion = questions.optJSONObject(i);
							Score score = new Score();
							score.id = jsonQuestion.optInt("id");
							// Score fields are reused: name holds the question text, value
							// createdAt, minValue the vote count and maxValue the status.
							score.name = jsonQuestion.optString("question");
							score.value = jsonQuestion.optInt("createdAt");
							score.minValue = jsonQuestion.optInt("votes");
							score.maxValue = jsonQuestion.optInt("status");
							// createdAt is in seconds; multiplying by 1000L gives milliseconds in
							// long arithmetic, so 60 becomes 60000 and large values do not
							// overflow int.
							score.description = DateFormats.dateTimeSeconds.format(new Date(jsonQuestion.optInt("createdAt") * 1000L));
							proposed_questions.add(score);
						}
						// The list is sorted with IdComparator and then reversed, so it comes out
						// in the opposite of that comparator's order.
						Collections.sort(proposed_questions, IdComparator.INSTANCE);
						Collections.reverse(proposed_questions);
					}
					if (handler != null) {
						// Unlike the JSON calls, the list is posted straight to mainHandler; a
						// null handler skips delivery.
						mainHandler.post(() -> handler.onSuccess(proposed_questions));
					}
				}
				else {
					handleError(response, json, handler, () -> fetchAgendaItemQuestions(agenda_item_id, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	public void submitAgendaQuestion(final int agenda_item_id, final String question, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// Questions go to a fixed endpoint; the item id and text travel in the body with the
		// device type and app version.
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/agenda-item-question.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			json.put("agenda_item_id", agenda_item_id);
			json.put("question", question);
			json.put("device_type", "android");
			json.put("app_version", "1.22.8");
		}
		catch (JSONException e) {
		}
		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> submitAgendaQuestion(agenda_item_id, question, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	public void voteQuestion(final int agenda_item_questions_id, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/agenda-item-question-vote.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			// The key here is camel-case "agendaItemQuestionId", unlike the snake-case
			// "agenda_item_id" of the rating and question calls.
			json.put("agendaItemQuestionId", agenda_item_questions_id);
			json.put("device_type", "android");
			json.put("app_version", "1.22.8");
		}
		catch (JSONException e) {
		}
		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> voteQuestion(agenda_item_questions_id, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	public void setQuestionStatus(final int question_id, final int new_status, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/agenda-item-question-status.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			json.put("agendaItemQuestionId", question_id);
			// new_status is sent as given; no range check is made here.
			json.put("status", new_status);
			json.put("device_type", "android");
			json.put("app_version", "1.22.8");
		}
		catch (JSONException e) {
		}
		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> setQuestionStatus(question_id, new_status, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	// - PHOTOS
	/** Fetch.photos */
	public Call fetchPhotos(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// Photo items come before albums in the path, matching the order of the two Tags below.
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("PHOTOS_VERSION") + "/" + getConfigInt("PHOTOS_ALBUM_VERSION") + "/photos-integrated.json"
				+ buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				final JSONObject json = readJson(response);
				JSONObject willReturn = null;

				if (response.isSuccessful()) {
					// Both arrays share one transaction. The photo and album versions are saved
					// even when their arrays are absent.
					if (response.code() == 200) {
						DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
						willReturn = json;
						try {
							dataStorage.getWritableDatabase().beginTransaction();
							JSONArray photo_items = json.optJSONArray("photo_items");
							Tag versionPhoto = new Tag();
							if (photo_items != null) {
								for (int i = 0; i < photo_items.length(); i++) {
									Banner photo = parsePhotoItem(photo_items.optJSONObject(i), versionPhoto);
									// Photo items and albums both keep their status in status; "d"
									// deletes the row by id.
									if (photo.status.compareTo("d") == 0) {
										dataStorage.deletePhoto(photo.id);
									}
									else {
										dataStorage.savePhoto(photo);
									}
								}
							}
							// keep versions in sync
							saveConfigEntry(versionPhoto);
							JSONArray photo_albums = json.optJSONArray("photo_albums");
							Tag versionAlbum = new Tag();
							if (photo_albums != null) {
								for (int i = 0; i < photo_albums.length(); i++) {
									// Albums are stored through savePhoto as Banner rows too,
									// marked by the photoAlbum value -2 that parsePhotoAlbum sets.
									Banner album = parsePhotoAlbum(ApiClient2.this, photo_albums.optJSONObject(i), versionAlbum);
									if (album.status.compareTo("d") == 0) {
										dataStorage.deletePhoto(album.id);
									}
									else {
										dataStorage.savePhoto(album);
									}
								}
							}
							// keep versions in sync
							saveConfigEntry(versionAlbum);
							dataStorage.getWritableDatabase().setTransactionSuccessful();
							// The null result is decided inside the try, after the commit mark; if
							// an exception interrupts the batch, willReturn keeps the body.
							if (AppUtils.isEmpty(photo_items) && AppUtils.isEmpty(photo_albums)) {
								willReturn = null;
							}
						}
						catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
						finally {
							dataStorage.getWritableDatabase().endTransaction();
						}
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchPhotos(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	public static Banner parsePhotoAlbum(ApiClient2 apiClient, JSONObject photoAlbum, Tag version) {
		Banner photo = new Banner();
		photo.id = photoAlbum.optInt("id");
		photo.title = AppUtils.optString(photoAlbum, "name");
		photo.photo = AppUtils.optString(photoAlbum, "photo");
		photo.photoOriginal = AppUtils.optString(photoAlbum, "photoOriginal");
		photo.status = AppUtils.optString(photoAlbum, "status");
		// -2 marks the row as an album; photo items take their photoAlbum value or 0.
		photo.photoAlbum = -2;
		int countVersion = photoAlbum.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "PHOTOS_ALBUM_VERSION";

		return photo;
	}

	public Banner parsePhotoItem(JSONObject photoItem, Tag version) {
		Banner photo = new Banner();
		photo.id = photoItem.optInt("id");
		photo.title = AppUtils.optString(photoItem, "title");
		photo.photo = AppUtils.optString(photoItem, "photo");
		photo.photoOriginal = AppUtils.optString(photoItem, "photoOriginal");
		photo.video = AppUtils.optString(photoItem, "video");
		photo.status = AppUtils.optString(photoItem, "status");
		// A photo without an album gets 0.
		photo.photoAlbum = photoItem.optInt("photoAlbum", 0);
		int countVersion = photoItem.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "PHOTOS_VERSION";

		return photo;
	}

	// - PARTICIPANTS
	/** Fetch.participants */
	public Call fetchParticipants(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// The participant version comes before the tag version in the path.
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + getConfigInt("PARTICIPANTS_VERSION") + "/" + getConfigInt("TAG_VERSION") + "/participants-integrated.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;

				if (response.isSuccessful()) {
					if (response.code() == 200) {
						JSONArray tags = json.optJSONArray("tags");
						// Tags are synced before users because parseParticipant turns tag ids into
						// titles from the stored tags; calling them in the other order would label
						// users with the previous tag set.
						syncTags(ApiClient2.this, tags);
						JSONArray users = json.optJSONArray("users");
						syncUsers(ApiClient2.this, users);
						// The body is returned when either array has items and null otherwise,
						// independent of whether the two syncs succeeded.
						if (AppUtils.isEmpty(tags) && AppUtils.isEmpty(users)) {
							willReturn = null;
						}
						else {
							willReturn = json;
						}
					}
					else {
						willReturn = null;
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchParticipants(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps one user object onto a Participant, resolving its tag ids against tagList into a text
	 * field and raising the shared Tag to the highest participant version.
	 */
	public static Participant parseParticipant(JSONObject participant, ArrayList<Feedback> tagList, Tag version) {
		Participant user = new Participant();

		user.id = participant.optInt("id");
		user.nick = AppUtils.optString(participant, "nick");
		user.firstName = AppUtils.optString(participant, "firstName");
		user.lastName = AppUtils.optString(participant, "lastName");
		//safe parsing for titles "," are always replaced by "\n"
		user.title = AppUtils.optString(participant, "title").replace(" , ", "\n").replace(", ", "\n").replace(",", "\n");
		user.company = AppUtils.optString(participant, "company");
		user.bio = AppUtils.optString(participant, "bio");
		user.status = AppUtils.optString(participant, "status");
		user.photo = AppUtils.optString(participant, "photo");
		user.socialFacebook = AppUtils.optString(participant, "socialFacebook").trim();
		user.socialTwitter = AppUtils.optString(participant, "socialTwitter").trim();
		user.socialGoogle = AppUtils.optString(participant, "socialGoogle").trim();
		// The LinkedIn key here is "socialLinkedin" and the email comes from "contactEmail",
		// unlike in the speaker parser.
		user.socialLinkedIn = AppUtils.optString(participant, "socialLinkedin").trim();
		user.socialEmail = AppUtils.optString(participant, "contactEmail").trim();
		user.socialYoutube = AppUtils.optString(participant, "socialYouTube").trim();
		user.socialInstagram = AppUtils.optString(participant, "socialInstagram").trim();
		user.socialXing = AppUtils.optString(participant, "socialXing").trim();
		user.socialEndomondo = AppUtils.optString(participant, "socialEndomondo").trim();
		user.socialLink = AppUtils.optString(participant, "link").trim();
		user.vatId = AppUtils.optString(participant, "vatId");

		// is_public becomes 1 or 0; the fetch methods delete participants with 0.
		user.isPublic = participant.optBoolean("is_public") ? 1 : 0;
		user.points = participant.optInt("gamification_points");
		user.phoneNumber = AppUtils.optString(participant, "contactPhone");

		user.checkedIn = participant.optInt("checkedIn");

		StringBuilder tags = new StringBuilder();
		int count;
		JSONArray tagIDs = participant.optJSONArray("tags");
		// The outer loop runs over the stored tags, so the output follows tagList order, not the
		// participant's own order; an id that appears twice in the participant's array is written
		// twice. Ids with no stored tag are skipped.
		for (int t = 0, tagsSize = tagList.size(); t < tagsSize; t++) {
			Feedback tag = tagList.get(t);
			count = tagIDs != null ? tagIDs.length() : 0;

			for (int i = 0; i < count; i++) {
				if (tag.id == tagIDs.optInt(i)) {
					// Titles already containing "#" are used as they are; others get a leading
					// "#".
					if (tag.title.contains("#")) {
						tags.append(tag.title);
					}
					else {
						tags.append("#");
						tags.append(tag.title);
					}
					tags.append(", ");
				}
			}
		}

		// The final ", " is cut off: tags "#a" and "b" give "#a, #b". With no matches the field is
		// empty.
		if (tags.length() > 0) {
			user.tags = tags.toString().substring(0, tags.length() - 2);
		}
		else {
			user.tags = "";
		}

		int countVersion = participant.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "PARTICIPANTS_VERSION";
		return user;
	}

	/**
	 * Takes the base ApiClient, so other clients can share it; it does nothing for a null or empty
	 * array.
	 */
	public static void syncUsers(ApiClient apiClient, JSONArray users) {
		if (!AppUtils.isEmpty(users)) {
			DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
			// The tag list is read before the transaction; tags written in the same response must
			// already be stored, as fetchParticipants ensures by syncing them first.
			ArrayList<Feedback> tagList = dataStorage.loadTags();

			SQLiteDatabase db = dataStorage.getWritableDatabase();
			try {
				db.beginTransaction();

				Tag version = new Tag();
				for (int i = 0; i < users.length(); i++) {
					Participant participant = parseParticipant(users.optJSONObject(i), tagList, version);
					if (participant.status.compareTo("d") == 0 || participant.isPublic == 0) {
						dataStorage.deleteParticipant(participant.id);
					}
					else {
						dataStorage.saveParticipant(participant);
					}
				}
				// keep versions in sync
				apiClient.saveConfigEntry(version);
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
			finally {
				db.endTransaction();
			}
			// After the transaction, the static participant list is reloaded from committed data
			// and a points refresh is broadcast, even when the batch rolled back.
			DatabaseHelper.participants = dataStorage.loadParticipants();
			LocalBroadcastManager.getInstance(apiClient.appContext).sendBroadcast(new Intent("ACTION_REFRESH_POINTS"));
		}
	}

	/**
	 * Maps a tag object onto a Feedback: rating holds the assignable flag, title the "#"-prefixed
	 * name and text the status.
	 */
	public static Feedback parseTag(JSONObject tagJson, Tag version) {
		Feedback tag = new Feedback();
		tag.id = tagJson.optInt("id");
		// assignable defaults to true, so a tag without the key is stored with 1.
		tag.rating = tagJson.optBoolean("assignable", true) ? 1 : 0;
		String preTag = AppUtils.optString(tagJson, "name");
		if (preTag.contains("#")) {
			tag.title = preTag;
		}
		else {
			tag.title = "#" + preTag;
		}
		tag.text = AppUtils.optString(tagJson, "status");
		int countVersion = tagJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "TAG_VERSION";

		return tag;
	}

	/**
	 * Writes tags in one transaction, skipping null or empty arrays, and refreshes the tag cache
	 * afterwards.
	 */
	public static void syncTags(ApiClient apiClient, JSONArray agenda_tags) {
		if (!AppUtils.isEmpty(agenda_tags)) {

			DatabaseHelper dataStorage = MKApp.instance.getDataStorage();

			try {
				dataStorage.getWritableDatabase().beginTransaction();

				Tag version = new Tag();
				for (int i = 0; i < agenda_tags.length(); i++) {
					Feedback feedback = parseTag(agenda_tags.optJSONObject(i), version);
					if (feedback.text.compareTo("d") == 0) {
						dataStorage.deleteTag(feedback.id);
					}
					else {
						dataStorage.saveTag(feedback);
					}
				}
				// keep versions in sync
				apiClient.saveConfigEntry(version);
				dataStorage.getWritableDatabase().setTransactionSuccessful();
			}
			catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
			finally {
				dataStorage.getWritableDatabase().endTransaction();
			}
			// The tag cache is reloaded after endTransaction, so it sees committed data or, after
			// a rollback, the previous tags.
			dataStorage.reloadTags();
		}
	}

	// - CONTACTS
	/** Fetch.contacts */
	public Call fetchContacts(final JSONArray groups, final ResponseListener<JSONObject> handler) {
		// The groups body is {"groups": [ids]}, or {} when no groups are given.
		JSONObject jsonGroups = new JSONObject();
		if (groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("CONTACT_VERSION") + "/contact-persons.json" + buildLangQuery();
		Call request = postJson(url, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				JSONObject willReturn = null;

				if (response.isSuccessful()) {
					if (response.code() == 200) {
						DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
						// The body is returned unless the contact array turns out empty.
						willReturn = json;
						try {
							dataStorage.getWritableDatabase().beginTransaction();
							JSONArray contact_persons = json.optJSONArray("contact_persons");

							// The group check runs after the transaction has begun, so a groups
							// change empties the Contact table just before this response's
							// contacts are saved.
							resetCachesForGroups(appContext, groups, json, dataStorage);

							Tag version = new Tag();
							if (contact_persons != null) {
								for (int i = 0; i < contact_persons.length(); i++) {
									Contact2 contact = parseContact(ApiClient2.this, contact_persons.optJSONObject(i), version);
									// Contacts keep their status in status; "d" deletes by id.
									if (contact.status.compareTo("d") == 0) {
										dataStorage.deleteContact(contact.id);
									}
									else {
										dataStorage.saveContact(contact);
									}
								}
							}
							// An absent or empty contact array leaves the handler with null, but
							// the version Tag is still saved.
							if (AppUtils.isEmpty(contact_persons)) {
								willReturn = null;
							}
							// keep versions in sync
							saveConfigEntry(version);
							dataStorage.getWritableDatabase().setTransactionSuccessful();
						}
						catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
						finally {
							dataStorage.getWritableDatabase().endTransaction();
						}
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchContacts(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	public static Contact2 parseContact(ApiClient2 apiClient, JSONObject contactJson, Tag version) {
		Contact2 contact = new Contact2();
		contact.id = contactJson.optInt("id");
		contact.name = AppUtils.optString(contactJson, "name");
		contact.description = AppUtils.optString(contactJson, "description");
		contact.email = AppUtils.optString(contactJson, "email");
		contact.phone = AppUtils.optString(contactJson, "phone");
		contact.position = contactJson.optInt("position");
		contact.status = AppUtils.optString(contactJson, "status");
		contact.groupIds = AppUtils.optString(contactJson, "groupIds");
		contact.photo = AppUtils.optString(contactJson, "photo");
		contact.type = contactJson.optInt("type");
		contact.additionalDescription = AppUtils.optString(contactJson, "additional_description");
		int countVersion = contactJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "CONTACT_VERSION";

		return contact;

	}

	// - HOTELS
	/** Fetch.hotels */
	public Call fetchHotels(final JSONArray groups, final ResponseListener<JSONObject> handler) {
		JSONObject jsonGroups = new JSONObject();
		if (groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("HOTELS_VERSION") + "/hotels.json" + buildLangQuery() + jsonGroups;
		Call request = postJson(url, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;

				if (response.isSuccessful()) {
					if (response.code() == 200) {
						// Storage runs only when the hotel array has items; otherwise the handler
						// gets null.
						JSONArray hotels = json.optJSONArray("hotels");
						if (!AppUtils.isEmpty(hotels)) {
							DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
							try {
								dataStorage.getWritableDatabase().beginTransaction();
								// The group check runs inside the transaction, before any hotel is
								// written, so a groups change clears the Hotel table first.
								resetCachesForGroups(appContext, groups, json, dataStorage);
								Tag version = new Tag();
								for (int i = 0; i < hotels.length(); i++) {
									Event hotel = parseHotel(ApiClient2.this, hotels.optJSONObject(i), version);
									// Hotels carry their status in photo.
									if (hotel.photo.compareTo("d") == 0) {
										dataStorage.deleteHotel(hotel.id);
									}
									else {
										dataStorage.saveHotel(hotel);
									}
								}
								// keep versions in sync
								saveConfigEntry(version);
								dataStorage.getWritableDatabase().setTransactionSuccessful();
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}
							willReturn = json;
						}
						else {
							willReturn = null;
						}
					}
					else {
						willReturn = null;
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchHotels(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps a hotel onto an Event: typeId takes the position, startDate the photo, video the
	 * special offer, endDate the group ids and photo the status.
	 */
	public static Event parseHotel(ApiClient2 apiClient, JSONObject hotel, Tag version) {
		Event hotelEvent = new Event();
		hotelEvent.id = hotel.optInt("id");
		hotelEvent.name = AppUtils.optString(hotel, "name");
		hotelEvent.description = AppUtils.optString(hotel, "description");
		hotelEvent.typeId = hotel.optInt("position");
		hotelEvent.startDate = AppUtils.optString(hotel, "photo");
		hotelEvent.video = AppUtils.optString(hotel, "specialOffer");
		try {
			// The nested address is parsed without a Tag so it never changes the address version.
			// getJSONObject throws when "address" is missing or not an object, and the catch
			// leaves place unset.
			hotelEvent.place = apiClient.parseAddress(hotel.getJSONObject("address"), null);
		}
		catch (JSONException e) {
		}
		hotelEvent.photo = AppUtils.optString(hotel, "status");
		hotelEvent.endDate = AppUtils.optString(hotel, "groupIds");
		int countVersion = hotel.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "HOTELS_VERSION";

		return hotelEvent;
	}

	// - NOTIFICATIONS
	public Call fetchNotifications(final JSONArray groups, final ResponseListener<JSONObject> handler) {
		JSONObject jsonGroups = new JSONObject();
		if (groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("NOTIFICATIONS_VERSION") + "/" + getConfigInt("NOTIFICATIONS_TAGS_VERSION") + "/notifications-integrated.json" + buildLangQuery() + jsonGroups;
		Call request = postJson(url, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;

				if (response.isSuccessful()) {
					if (response.code() == 200) {
						JSONArray notification_items = json.optJSONArray("notification_items");
						JSONArray notification_tags = json.optJSONArray("notification_tags");

						// When both arrays are empty nothing is stored and the group check is
						// skipped.
						if (AppUtils.isEmpty(notification_items) && AppUtils.isEmpty(notification_tags)) {
							willReturn = null;
						}
						else {
							DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
							try {
								dataStorage.getWritableDatabase().beginTransaction();
								// The group check runs inside the transaction, before any
								// notification rows are written.
								resetCachesForGroups(appContext, groups, json, dataStorage);

								Tag versionNotification = new Tag();
								if (!AppUtils.isEmpty(notification_items)) {
									for (int i = 0; i < notification_items.length(); i++) {
										Contact notification = parseNotification(ApiClient2.this, notification_items.optJSONObject(i), versionNotification);
										// Notifications keep their status in email.
										if (notification.email.compareTo("d") == 0) {
											dataStorage.deleteNotification(notification.id);
										}
										else {
											dataStorage.saveNotification(notification);
										}
									}
								}
								Tag versionNotificationTag = new Tag();
								if (!AppUtils.isEmpty(notification_tags)) {
									for (int i = 0; i < notification_tags.length(); i++) {
										NotificationTag notificationTag = parseNotificationTag(ApiClient2.this, notification_tags.optJSONObject(i), versionNotificationTag);
										// Notification tags expose their status through
										// getServerStatus; "d" deletes the tag by id.
										if (notificationTag.getServerStatus().compareTo("d") == 0) {
											dataStorage.deleteNotificationTag(notificationTag.getId());
										}
										else {
											dataStorage.saveNotificationTag(notificationTag);
										}
									}
								}

								// Each version is saved only when its array had items, so an empty
								// array leaves the stored version alone.
								if (!AppUtils.isEmpty(notification_items)) {
									saveConfigEntry(versionNotification);
								}
								if (!AppUtils.isEmpty(notification_tags)) {
									saveConfigEntry(versionNotificationTag);
								}

								dataStorage.getWritableDatabase().setTransactionSuccessful();
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}
							willReturn = json;
						}
					}
					else {
						willReturn = null;
					}
					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchNotifications(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps a notification onto a Contact: name takes the title, phone the message, type the
	 * publish timestamp, email the status and address the group ids.
	 */
	public static Contact parseNotification(ApiClient2 apiClient, JSONObject notification, Tag version) {
		Contact contact = new Contact();
		contact.id = notification.optInt("id");
		contact.name = AppUtils.optString(notification, "title");
		contact.phone = AppUtils.optString(notification, "message");
		contact.type = notification.optInt("publishAt_ts");
		contact.email = AppUtils.optString(notification, "status");
		contact.address = AppUtils.optString(notification, "groupIds");
		int countVersion = notification.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "NOTIFICATIONS_VERSION";

		return contact;
	}

	/**
	 * The tag is built in one step with false passed as its fifth argument and the status last.
	 */
	public static NotificationTag parseNotificationTag(ApiClient2 apiClient, JSONObject notification_tag, Tag version) {
		NotificationTag tag = new NotificationTag(notification_tag.optInt("id"), AppUtils.optString(notification_tag, "name"), AppUtils.optString(notification_tag, "description"), AppUtils.optString(notification_tag, "slug"),
				false, AppUtils.optString(notification_tag, "status"));

		int countVersion = notification_tag.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "NOTIFICATIONS_TAGS_VERSION";

		return tag;
	}

	// - MAP PLANS
	/** Fetch.mapPlans */
	public Call fetchMapPlans(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("MAP_PLAN_VERSION") + "/floor-plans.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				final JSONObject json = readJson(response);
				final JSONObject willReturn;

				if (response.isSuccessful()) {
					if (response.code() == 200) {
						final JSONArray floor_plan_items = json.optJSONArray("floor_plan_items");
						// Storage runs only when the floor plan array has items; otherwise the
						// handler gets null.
						if (!AppUtils.isEmpty(floor_plan_items)) {
							DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
							try {
								dataStorage.getWritableDatabase().beginTransaction();
								Tag version = new Tag();
								for (int i = 0; i < floor_plan_items.length(); i++) {
									Story story = parseMapPlan(ApiClient2.this, floor_plan_items.optJSONObject(i), version);
									// Floor plans keep their status in status; "d" deletes the
									// plan by id.
									if (story.status.compareTo("d") == 0) {
										dataStorage.deleteMapPlan(story.id);
									}
									else {
										dataStorage.saveMapPlan(story);
									}
								}
								// keep versions in sync
								saveConfigEntry(version);
								dataStorage.getWritableDatabase().setTransactionSuccessful();
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}
							willReturn = json;
						}
						else {
							willReturn = null;
						}
					}
					else {
						willReturn = null;
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchMapPlans(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps a floor plan onto a Story with title, both photo variants, position and status.
	 */
	public static Story parseMapPlan(ApiClient2 apiClient, JSONObject floor_plan_item, Tag version) {
		Story story = new Story();
		story.id = floor_plan_item.optInt("id");
		story.title = AppUtils.optString(floor_plan_item, "title");
		story.photo = AppUtils.optString(floor_plan_item, "photo");
		story.photoOriginal = AppUtils.optString(floor_plan_item, "photoOriginal");
		story.position = floor_plan_item.optInt("position");
		story.status = AppUtils.optString(floor_plan_item, "status");

		int countVersion = floor_plan_item.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "MAP_PLAN_VERSION";

		return story;
	}

	// - PARTNERS
	public Call fetchPartners(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// The partner type version comes before the partner version in the path.
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + getConfigInt("PARTNER_TYPES_VERSION") + "/" + getConfigInt("PARTNERS_VERSION") + "/partners-integrated.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;

				// Partners skip the extra 200 check used elsewhere, so any successful status is
				// parsed.
				if (response.isSuccessful()) {
					JSONArray partner_types = json.optJSONArray("partner_types");
					JSONArray partners = json.optJSONArray("partners");
					if (!AppUtils.isEmpty(partner_types) || !AppUtils.isEmpty(partners)) {
						DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
						try {
							dataStorage.getWritableDatabase().beginTransaction();
							// Each array is stored and versioned only when it has items, so a
							// response with partners only leaves the partner type version
							// untouched.
							if (!AppUtils.isEmpty(partner_types)) {
								Tag versionPartnerType = new Tag();
								for (int i = 0; i < partner_types.length(); i++) {
									Tier partnerType = parsePartnerType(ApiClient2.this, partner_types.optJSONObject(i), versionPartnerType);
									// Partner types keep their status in icon.
									if (partnerType.icon.compareTo("d") == 0) {
										dataStorage.deletePartnerType(partnerType.id);
									}
									else {
										dataStorage.savePartnerType(partnerType);
									}
								}
								// keep versions in sync
								saveConfigEntry(versionPartnerType);
							}
							if (!AppUtils.isEmpty(partners)) {
								Tag versionPartner = new Tag();
								for (int i = 0; i < partners.length(); i++) {
									Partner partner = parsePartner(ApiClient2.this, partners.optJSONObject(i), versionPartner);
									if (partner.status.compareTo("d") == 0) {
										dataStorage.deletePartner(partner.id);
									}
									else {
										dataStorage.savePartner(partner);
									}
								}
								// keep versions in sync
								saveConfigEntry(versionPartner);
							}
							dataStorage.getWritableDatabase().setTransactionSuccessful();
						}
						catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
						finally {
							dataStorage.getWritableDatabase().endTransaction();
						}
						willReturn = json;
					}
					else {
						willReturn = null;
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchPartners(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps a partner with its social links and ids; related_users, materials and photos are stored
	 * as raw JSON text for later parsing.
	 */
	public static Partner parsePartner(ApiClient2 apiClient, JSONObject partnerJson, Tag version) {
		Partner partner = new Partner();
		partner.id = partnerJson.optInt("id");
		partner.name = AppUtils.optString(partnerJson, "name");
		partner.description = AppUtils.optString(partnerJson, "description");
		partner.partnerTypeId = partnerJson.optInt("partner_type_id");
		partner.photo = AppUtils.optString(partnerJson, "photo");
		partner.position = partnerJson.optInt("position");
		partner.status = AppUtils.optString(partnerJson, "status");
		partner.link = AppUtils.optString(partnerJson, "link");
		partner.socialFacebook = AppUtils.optString(partnerJson, "socialFacebook");
		partner.socialTwitter = AppUtils.optString(partnerJson, "socialTwitter");
		partner.socialGoogle = AppUtils.optString(partnerJson, "socialGoogle");
		partner.socialLinkedIn = AppUtils.optString(partnerJson, "socialLinkedIn");
		partner.socialEmail = AppUtils.optString(partnerJson, "socialEmail");
		partner.socialPhone = AppUtils.optString(partnerJson, "socialPhone");
		partner.socialYouTube = AppUtils.optString(partnerJson, "socialYouTube");
		partner.socialInstagram = AppUtils.optString(partnerJson, "socialInstagram");
		partner.voivodeship = AppUtils.optString(partnerJson, "voivodeship");
		partner.booth = AppUtils.optString(partnerJson, "booth");
		partner.parentPartnerId = partnerJson.optInt("parent_partner_id");
		partner.exhibitorId = partnerJson.optInt("exhibitor_id");
		partner.user = partnerJson.optInt("user");
		partner.relatedUsers = AppUtils.optString(partnerJson, "related_users");
		partner.shortDescription = AppUtils.optString(partnerJson, "short_description");
		partner.materials = AppUtils.optString(partnerJson, "materials");
		partner.photos = AppUtils.optString(partnerJson, "photos");
		int countVersion = partnerJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "PARTNERS_VERSION";
		return partner;
	}

	/**
	 * Maps a partner type onto a Tier: minPoints takes the position, maxPoints the grid, level the
	 * priority and icon the status.
	 */
	public static Tier parsePartnerType(ApiClient2 apiClient, JSONObject partnerTypeJson, Tag version) {
		Tier partnerType = new Tier();
		partnerType.id = partnerTypeJson.optInt("id");
		partnerType.name = AppUtils.optString(partnerTypeJson, "name");
		partnerType.minPoints = partnerTypeJson.optInt("position");
		partnerType.maxPoints = partnerTypeJson.optInt("grid");
		partnerType.level = partnerTypeJson.optInt("priority");
		partnerType.icon = AppUtils.optString(partnerTypeJson, "status");

		int countVersion = partnerTypeJson.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "PARTNER_TYPES_VERSION";
		return partnerType;
	}

	// - FEEDBACK
	/** Send feedback. */
	public void sendFeedback(final String comment, final String email, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/feedback.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			json.put("comment", comment);
			// The email is optional and left out when empty; the comment is always sent.
			if (!TextUtils.isEmpty(email)) {
				json.put("email", email);
			}
			json.put("device_type", "android");
			json.put("app_version", "1.22.8");
		}
		catch (JSONException e) {
		}

		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> sendFeedback(comment, email, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	/** Send qrcode. */
	public void sendQrCode(final String qr_code_text, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/qr-code/send.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			// The scanned text is sent unchanged under "code".
			json.put("code", qr_code_text);
		}
		catch (JSONException e) {
		}

		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> sendQrCode(qr_code_text, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	// - REGISTER
	public void registerForAgendaItem(final int agendaItemId, final int numberOfPlaces, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// Registration uses userUrl instead of userApiUrl like the other calls.
		String url = MKApp.instance.getAccountInfo().userUrl + "/agenda-item/register.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		try {
			json.put("agendaItem", agendaItemId);
			json.put("device_type", "android");
			json.put("app_version", "1.22.8");
			// numberOfPlaces is sent as given; no range check is made here.
			json.put("numberOfPlaces", numberOfPlaces);
		}
		catch (JSONException e) {
		}

		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> registerForAgendaItem(agendaItemId, numberOfPlaces, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	// - Privacy Policy
	/** Fetch.privacyPolicy */
	public void fetchPrivacyPolicy(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + getConfigInt("PRIVACY_POLICY_VERSION") + "/privacy-policy.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					JSONObject jsonPrivacyPolicy = json.optJSONObject("privacy_policy");
					if (jsonPrivacyPolicy != null) {
						String policy = AppUtils.optString(jsonPrivacyPolicy, "policy");
						String status = AppUtils.optString(jsonPrivacyPolicy, "status");
						int version = jsonPrivacyPolicy.optInt("version");

						if (!TextUtils.isEmpty("PRIVACY_POLICY_VERSION")) {
							PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
							// The version is stored under "PRIVACY_POLICY_VERSION" plus the
							// language, and only when it is higher than the stored one.
							if (version > prefs.getInt("PRIVACY_POLICY_VERSION" + MKApp.instance.getAccountInfo().language, 0)) {
								prefs.putInt("PRIVACY_POLICY_VERSION" + MKApp.instance.getAccountInfo().language, version);
							}
						}

						AppConfig appConfig = MKApp.instance.getAppConfig();
						// Status "d" clears the stored text; an empty policy leaves the stored
						// text as it was.
						if (status.compareTo("d") == 0) {
							appConfig.prefs.putString("PrivacyPolicy", "");
						}
						else if (!TextUtils.isEmpty(policy)) {
							appConfig.prefs.putString("PrivacyPolicy", policy);
						}
					}

					// The handler gets the body for every successful response, changed or not.
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> fetchPrivacyPolicy(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	// - Terms of use
	/** Fetch.termsOfUse */
	public void fetchTerms(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + getConfigInt("TERMS_VERSION") + "/terms-of-use.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				if (response.isSuccessful()) {
					JSONObject jsonTermsOfUse = json.optJSONObject("terms_of_use");
					if (jsonTermsOfUse != null) {
						String status = AppUtils.optString(jsonTermsOfUse, "status");
						String terms = AppUtils.optString(jsonTermsOfUse, "terms");
						int version = jsonTermsOfUse.optInt("version");

						if (!TextUtils.isEmpty("TERMS_VERSION")) {
							PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
							// The version is stored under "TERMS_VERSION" plus the language, and
							// only when it is higher.
							if (version > prefs.getInt("TERMS_VERSION" + MKApp.instance.getAccountInfo().language, 0)) {
								prefs.putInt("TERMS_VERSION" + MKApp.instance.getAccountInfo().language, version);
							}
						}

						AppConfig appConfig = MKApp.instance.getAppConfig();
						// Status "d" clears the stored terms; an empty text leaves them as they
						// were.
						if (status.compareTo("d") == 0) {
							appConfig.prefs.putString("Regulations", "");
						}
						else if (!TextUtils.isEmpty(terms)) {
							appConfig.prefs.putString("Regulations", terms);
						}
					}
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> fetchTerms(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
	}

	// - MATERIALS
	/** Fetch.materials */
	public Call fetchMaterials(final JSONArray groups, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + getConfigInt("MATERIALS_VERSION") + "/materials.json" + buildLangQuery();
		JSONObject json = new JSONObject();
		if (groups != null) {
			try {
				json.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Call request = postJson(url, json);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						JSONArray material_items = json.optJSONArray("material_items");
						// An empty array that is present still opens the transaction and saves the
						// version Tag; only an absent array skips storage. On a 200 the body is
						// returned either way.
						if (material_items != null) {
							DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
							// Here the group check runs before the transaction opens.
							resetCachesForGroups(appContext, groups, json, dataStorage);

							try {
								dataStorage.getWritableDatabase().beginTransaction();

								Tag versionMaterial = new Tag();
								for (int i = 0; i < material_items.length(); i++) {
									Section material = parseMaterial(ApiClient2.this, material_items.optJSONObject(i), versionMaterial);
									// Unlike the agenda sync, a deleted material removes only its
									// row, not a downloaded file.
									if (material.status.compareTo("d") == 0) {
										dataStorage.deleteMaterial(material.id);
									}
									else {
										dataStorage.saveMaterial(material);
									}
								}
								// keep versions in sync
								saveConfigEntry(versionMaterial);
								dataStorage.getWritableDatabase().setTransactionSuccessful();
							}
							catch (Exception e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
							finally {
								dataStorage.getWritableDatabase().endTransaction();
							}
						}
						willReturn = json;
					}
					else {
						willReturn = null;
					}

					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchMaterials(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	// - WEATHER
	public Call fetchWeather(final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl + "/" + getConfigInt("WEATHER_VERSION") + "/weather.json" + buildLangQuery();
		Call request = get(url);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;
				if (response.isSuccessful()) {
					final JSONArray weather_items = json.optJSONArray("weather_items");
					// A present weather array, even an empty one, is stored and its version saved;
					// an absent one gives null.
					if (weather_items != null) {
						DatabaseHelper dataStorage = MKApp.instance.getDataStorage();

						try {
							dataStorage.getWritableDatabase().beginTransaction();

							Tag version = new Tag();
							for (int i = 0; i < weather_items.length(); i++) {
								JSONObject jsonItem = weather_items.optJSONObject(i);
								DayForecast dayForecast = parseWeather(ApiClient2.this, jsonItem, version);

								// Forecasts keep their status in status; "d" deletes by id.
								if (dayForecast.status.compareTo("d") == 0) {
									dataStorage.deleteWeather(dayForecast.id);
								}
								else {
									dataStorage.saveWeather(dayForecast);
								}
							}

							// keep versions in sync
							saveConfigEntry(version);
							dataStorage.getWritableDatabase().setTransactionSuccessful();
						}
						catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
						finally {
							dataStorage.getWritableDatabase().endTransaction();
						}
						willReturn = json;
					}
					else {
						willReturn = null;
					}
					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchWeather(handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Maps one forecast onto a DayForecast; the version is kept on the object and also raises the
	 * shared Tag.
	 */
	public static DayForecast parseWeather(ApiClient2 apiClient, JSONObject jsonItem, Tag version) {
		DayForecast dayForecast = new DayForecast();
		dayForecast.id = jsonItem.optInt("id");
		dayForecast.date = jsonItem.optInt("date");
		dayForecast.status = AppUtils.optString(jsonItem, "status");
		dayForecast.precipitationMode = jsonItem.optInt("precipitationMode");
		dayForecast.temperatureEvening = AppUtils.optString(jsonItem, "temperatureEvening");
		dayForecast.pressure = AppUtils.optString(jsonItem, "pressure");
		dayForecast.clouds = jsonItem.optInt("clouds");
		dayForecast.type = jsonItem.optInt("type");
		dayForecast.windDirectionDegrees = AppUtils.optString(jsonItem, "windDirectionDegrees");
		dayForecast.version = jsonItem.optInt("version");
		dayForecast.temperatureNight = AppUtils.optString(jsonItem, "temperatureNight");
		dayForecast.precipitation = AppUtils.optString(jsonItem, "precipitation");
		dayForecast.lastUpdate = jsonItem.optInt("lastUpdate");
		dayForecast.temperatureMorning = AppUtils.optString(jsonItem, "temperatureMorning");
		dayForecast.sunSet = jsonItem.optInt("sunSet");
		String weather = jsonItem.optString("weather");

		// Day and night suffixes become digits before parsing: "01_d" becomes "0111", read as 111.
		weather = weather.replace("_d", "11").replace("_n", "12");
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, including a
		// missing key, which reaches the caller's catch and rolls back the weather batch.
		dayForecast.weather = Integer.parseInt(weather);
		dayForecast.humidity = jsonItem.optInt("humidity");
		dayForecast.windDirection = AppUtils.optString(jsonItem, "windDirection");
		dayForecast.windSpeed = AppUtils.optString(jsonItem, "windSpeed");
		dayForecast.sunRise = jsonItem.optInt("sunRise");
		dayForecast.temperatureDay = AppUtils.optString(jsonItem, "temperatureDay");
		int countVersion = jsonItem.optInt("version");
		if (version.id < countVersion) {
			version.id = countVersion;
		}
		version.name = "WEATHER_VERSION";
		return dayForecast;
	}

	// - STREAMING
	/** Fetch.Streams */
	public Call fetchStreams(final JSONArray groups, final ResponseListener<JSONObject> handler) {
		MKApp.instance.getAccountInfo().refreshEndpoints();
		String url = MKApp.instance.getAccountInfo().userApiUrl
				+ "/" + getConfigInt("STREAM_VERSION") + "/streams.json" + buildLangQuery();
		JSONObject jsonGroups = new JSONObject();
		if (groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		url += jsonGroups;

		Call request = postJson(url, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);

				if (response.isSuccessful()) {
					// Gson maps the whole body onto StreamResponse, so the stream fields follow
					// that class and not a parse method here.
					StreamResponse streamResponse = new Gson().fromJson(json.toString(), StreamResponse.class);
					if (streamResponse.getStreamItems() != null && streamResponse.getStreamItems().size() > 0) {
						DatabaseHelper dataStorage = MKApp.instance.getDataStorage();

						try {
							dataStorage.getWritableDatabase().beginTransaction();
							resetCachesForGroups(appContext, groups, json, dataStorage);
							// The highest stream version is computed here and written straight to
							// the config prefs instead of through a Tag.
							int countVersion = 0;
							for (int i = 0; i < streamResponse.getStreamItems().size(); i++) {
								Stream stream = streamResponse.getStreamItems().get(i);
								if (countVersion < stream.getVersion()) {
									countVersion = stream.getVersion();
								}
								// TextUtils.equals handles a null status, treating it as not
								// deleted.
								if (TextUtils.equals(stream.getStatus(), "d")) {
									dataStorage.deleteStream(stream.getId());
								}
								else {
									dataStorage.saveStream(stream);
								}
							}

							if (!TextUtils.isEmpty("STREAM_VERSION")) {
								PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
								// Only a higher version is written: a stored 5 and a response
								// maximum of 3 keep 5.
								if (countVersion > prefs.getInt("STREAM_VERSION" + MKApp.instance.getAccountInfo().language, 0)) {
									prefs.putInt("STREAM_VERSION" + MKApp.instance.getAccountInfo().language, countVersion);
								}
							}

							dataStorage.getWritableDatabase().setTransactionSuccessful();
						}
						catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
						finally {
							dataStorage.getWritableDatabase().endTransaction();
						}
					}

					// The body goes to the handler for every successful response, whether or not
					// streams were stored.
					deliverJson(handler, json);
				}
				else {
					handleError(response, json, handler, () -> fetchStreams(groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});

		return request;
	}

	/**
	 * Fetches one static page; withContacts selects the group variant, which sends the groups and
	 * clears group caches on a change.
	 */
	public Call fetchStaticPage(final int page_id, final boolean withContacts, final JSONArray groups, final ResponseListener<JSONObject> handler) {
		JSONObject jsonGroups = new JSONObject();
		// Groups are only sent for the group variant; the plain page sends an empty body.
		if (withContacts && groups != null) {
			try {
				jsonGroups.put("groups", toIdArray(groups));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		MKApp.instance.getAccountInfo().refreshEndpoints();
		// The group variant always puts 0 in the version slot; the plain page sends its stored
		// version.
		Call request = postJson(MKApp.instance.getAccountInfo().userApiUrl + "/" + page_id + "/" + (withContacts ? 0 : getConfigInt("STATIC_PAGE_VERSION_2" + page_id + MKApp.instance.getAccountInfo().language)) + "/static-page" + (withContacts ? "-group" : "") + ".json" + buildLangQuery() + jsonGroups, jsonGroups);
		request.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				JSONObject json = readJson(response);
				final JSONObject willReturn;
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						// The group check runs only for the group variant.
						if (withContacts) {
							DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
							resetCachesForGroups(appContext, groups, json, dataStorage);
						}
						JSONObject static_page = json.optJSONObject("static_page");
						JSONArray static_pages = json.optJSONArray("static_pages");

						// The whole response is cached in "pages_" + slug under "staticpage_" +
						// page_id + language. Group pages get an extra "group" prefix, which lets
						// resetCachesForGroups drop only those.
						appContext.getSharedPreferences("pages_" + MKApp.instance.getAccountInfo().slug, Context.MODE_PRIVATE)
								.edit().putString((withContacts ? "group" : "") + "staticpage_" + page_id + MKApp.instance.getAccountInfo().language, json.toString()).apply();
						// The stored version is the highest of the page and, for the group
						// variant, of its listed pages: a page version 3 with listed pages at 5
						// and 2 gives 5.
						int countVersion = 0;
						if (static_page != null) {
							countVersion = static_page.optInt("version");
						}
						if (withContacts && !AppUtils.isEmpty(static_pages)) {
							for (int i = 0; i < static_pages.length(); i++) {
								int version = static_pages.optJSONObject(i).optInt("version");
								if (countVersion < version) {
									countVersion = version;
								}
							}
						}
						String key = "STATIC_PAGE_VERSION_2" + page_id;
						if (!TextUtils.isEmpty(key)) {
							PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
							// Only a higher version replaces the stored one.
							if (countVersion > prefs.getInt(key + MKApp.instance.getAccountInfo().language, 0)) {
								prefs.putInt(key + MKApp.instance.getAccountInfo().language, countVersion);
							}
						}

						willReturn = json;
					}
					else {
						willReturn = null;
					}
					deliverJson(handler, willReturn);
				}
				else {
					handleError(response, json, handler, () -> fetchStaticPage(page_id, withContacts, groups, handler));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				deliverFailure(handler);
			}
		});
		return request;
	}

	/**
	 * Compares the caller's groups with the response's "groups" array and, on a change, drops
	 * every cache filtered by group and resubscribes push topics. Returns false when oldGroups is
	 * null or the response has no groups.
	 */
	public static boolean resetCachesForGroups(Context context, JSONArray oldGroups, JSONObject json, DatabaseHelper dataStorage) {
		boolean groupsChanged = false;
		if (oldGroups != null) {
			SharedPreferences staticPages = context.getSharedPreferences("pages_" + MKApp.instance.getAccountInfo().slug, Context.MODE_PRIVATE);
			JSONArray groups = json.optJSONArray("groups");
			if (groups == null) {
				return false;
			}
			// Different lengths count as a change; with equal lengths, each old id must occur
			// among the new ids. Old [1, 2] against new [2, 3] is a change because 1 is missing,
			// while old [1, 1] against new [1, 2] counts as unchanged.
			if (oldGroups.length() != groups.length()) {
				groupsChanged = true;
			}
			else {
				for (int i = 0, count = oldGroups.length(); i < count; i++) {
					JSONObject oldGroup = oldGroups.optJSONObject(i);
					boolean same = false;
					for (int x = 0, qwer = groups.length(); x < qwer; x++) {
						JSONObject newGroup = groups.optJSONObject(x);
						if (oldGroup.optInt("id") == newGroup.optInt("id")) {
							same = true;
						}
					}
					if (!same) {
						groupsChanged = true;
						break;
					}
				}
			}
			if (groupsChanged) {
				for (int i = 0, count = oldGroups.length(); i < count; i++) {
					JSONObject oldGroup = oldGroups.optJSONObject(i);
					// Topic names have the form slug + "_" + group slug + "_" + language. The same
					// form is used when subscribing below, so the two must stay identical.
					PushMessagingService.Companion.unsubscribeFromTopic(MKApp.instance.getAccountInfo().slug + "_" + oldGroup.optString("slug") + "_" + MKApp.instance.getAccountInfo().language);
				}
				// Only cache entries written for group pages contain "groupstaticpage_", so plain
				// static pages survive.
				for (Map.Entry<String, ?> keyAndValue : staticPages.getAll().entrySet()) {
					String key = keyAndValue.getKey();
					if (key.contains("groupstaticpage_"))
						staticPages.edit().remove(key).apply();
				}
				PrefsStore config = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
				SharedPreferences preferences = config.getPreferences();
				// Every stored static page version is removed, for plain pages as well as group
				// pages.
				for (Map.Entry<String, ?> keyAndValue : preferences.getAll().entrySet()) {
					String key = keyAndValue.getKey();
					if (key.contains("STATIC_PAGE_VERSION_2")) {
						config.remove(key);
					}
				}

				// clear each group-filtered table and its stored version
				dataStorage.getWritableDatabase().execSQL("DELETE FROM Contact");
				Context contactsContext = dataStorage.context.getApplicationContext();
				new Handler(Looper.getMainLooper());
				contactsContext.getApplicationContext();
				// Dropping the stored contact version means the next contact URL no longer carries
				// the old version while the table is empty; the blocks below do the same for
				// notifications, hotels, articles and materials.
				new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false).remove("CONTACT_VERSION" + MKApp.instance.getAccountInfo().language);

				dataStorage.getWritableDatabase().execSQL("DELETE FROM Notification");
				Context notificationsContext = dataStorage.context.getApplicationContext();
				new Handler(Looper.getMainLooper());
				notificationsContext.getApplicationContext();
				new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false).remove("NOTIFICATIONS_VERSION" + MKApp.instance.getAccountInfo().language);
				dataStorage.resetNotificationTables(dataStorage.getWritableDatabase());

				dataStorage.getWritableDatabase().execSQL("DELETE FROM Hotel");
				Context hotelsContext = dataStorage.context.getApplicationContext();
				new Handler(Looper.getMainLooper());
				hotelsContext.getApplicationContext();
				new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false).remove("HOTELS_VERSION" + MKApp.instance.getAccountInfo().language);

				dataStorage.getWritableDatabase().execSQL("DELETE FROM Article");
				Context articlesContext = dataStorage.context.getApplicationContext();
				new Handler(Looper.getMainLooper());
				articlesContext.getApplicationContext();
				new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false).remove("ARTICLES_VERSION" + MKApp.instance.getAccountInfo().language);

				dataStorage.getWritableDatabase().execSQL("DELETE FROM Material");
				Context materialsContext = dataStorage.context.getApplicationContext();
				new Handler(Looper.getMainLooper());
				materialsContext.getApplicationContext();
				new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false).remove("MATERIALS_VERSION" + MKApp.instance.getAccountInfo().language);
				dataStorage.resetMaterialTables(dataStorage.getWritableDatabase());

				// New topics are built exactly like the ones unsubscribed above, from the new
				// groups.
				for (int i = 0, count = groups.length(); i < count; i++) {
					JSONObject group = groups.optJSONObject(i);
					PushMessagingService.Companion.subscribeToTopic(MKApp.instance.getAccountInfo().slug + "_" + group.optString("slug") + "_" + MKApp.instance.getAccountInfo().language);
				}
				// store the new groups in the saved user data
				try {
					// The new groups are written into the stored user JSON; any failure here is
					// ignored so the caller's fetch goes on.
					JSONObject userConf = new JSONObject(UserService.currentUserJson());
					JSONObject userObject = userConf.optJSONObject("user");
					if (userObject != null) {
						userObject.put("groups", groups);
					}

					String newJson = userConf.toString();
					UserService.saveUserConf(newJson);
				}
				catch (Exception ignored) {
				}
			}
		}
		// true only when a change was found and the caches were cleared.
		return groupsChanged;
	}

	/**
	 * Does nothing for an anonymous user or a missing app config; each group feature that is
	 * enabled syncs on its own and broadcasts a menu refresh on success, with errors ignored.
	 */
	public static void refreshMenuState(final Context context, final ChatRepository chatRepository) {
		if (new UserService(context).isLoggedIn()) {
			final AppConfig appConfig = MKApp.instance.getAppConfig();
			if (appConfig != null) {
				if (appConfig.hasChatGroups()) {
					chatRepository.fetchRooms(UserService.getGroupsArray(), new ResponseListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_REFRESH_MENU"));
						}

						@Override
						public void onError(ApiResponse apiResponse) {
						}
					});
				}
				if (appConfig.hasMeetingGroups()) {
					MKApp.instance.getLogStore().syncMeetings(new ResponseListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_REFRESH_MENU"));
						}

						@Override
						public void onError(ApiResponse apiResponse) {
						}
					});
				}
			}
		}
	}

	@SuppressLint("ApplySharedPref")
	public void clearCachesFor(String slug) {
		String[] prefPrefixes = new String[]{"config_", "pages_"};
		for (String prefPrefix : prefPrefixes) {
			// commit is synchronous, so the cleared preferences are written to disk before the
			// files are deleted below; the lint suppression allows this.
			appContext.getSharedPreferences(prefPrefix + slug, Context.MODE_PRIVATE).edit().clear().commit();
		}

		File s = new File(appContext.getApplicationInfo().dataDir, "shared_prefs");
		File[] files = s.listFiles();
		if (files != null) {
			for (File file : files) {
			}
		}
		if (files != null) {
			for (File file : files) {
				for (String prefPrefix : prefPrefixes) {
					// Preference files are matched by exact name, e.g. "config_" + slug +
					// ".xml".
					if (TextUtils.equals(file.getName(), prefPrefix + slug + ".xml")) {
						file.delete();
						break;
					}
				}
			}
		}
		String[] databasePrefixes = new String[]{"", "meeting_", "wall_", "product_", "activity_"};
		s = new File(appContext.getApplicationInfo().dataDir, "databases");
		files = s.listFiles();
		if (files != null) {
			for (File file : files) {
			}
		}
		if (files != null) {
			for (File file : files) {
				for (String prefix : databasePrefixes) {
					// Database files are matched by a name of prefix + slug, then the language code
					// of the main database (DatabaseHelper), then a companion suffix such as a journal.
					String base = prefix + slug;
					String name = file.getName();
					// The rest after the prefix and slug must be an optional two- or three-letter
					// language code or "null", then an optional journal, WAL or SHM suffix. For
					// slug "abc", "abc", "abcen", "abcen-journal" and "meeting_abcnull-wal" match,
					// while "abc_backup" does not.
					if (name.startsWith(base) && name.substring(base.length()).matches("([a-z]{2,3}|null)?(-journal|-wal|-shm)?")) {
						file.delete();
						break;
					}
				}
			}
		}
		// remove downloaded materials
		File materials = new File(appContext.getFilesDir(), "/materials/" + slug);
		materials.getPath();
		// Downloaded materials live under files/materials/ plus the slug and are removed
		// recursively.
		AppUtils.deleteRecursively(materials, true);
	}

	/**
	 * Fetches the user with tags again. oldGroups are the groups stored before the call
	 * (UserService.getGroupsArray()); the fetch compares the new groups with that stored list and
	 * drops the group-filtered caches when they differ, then answers listener.
	 */
	public void refreshUserGroups(JSONArray oldGroups, ResponseListener<JSONObject> listener) {
		// An anonymous user has no groups to refresh; the user endpoint would answer 401 and log out.
		if (!new UserService(appContext).isLoggedIn()) { listener.onSuccess(null); return; }
		// The listener is passed on unchanged to fetchUserWithTags.
		new UserService(appContext).fetchUserWithTags(listener);
	}

	/**
	 * Reduces group objects to their ids, keeping the order: [{"id": 3}, {"id": 7}] becomes [3,
	 * 7]. A missing id gives 0, and an element that is not an object throws NullPointerException.
	 */
	public final JSONArray toIdArray(JSONArray groups) {
		JSONArray willReturn = new JSONArray();
		for (int i = 0, count = groups.length(); i < count; i++) {
			JSONObject group = groups.optJSONObject(i);
			willReturn.put(group.optInt("id"));
		}
		return willReturn;
	}
}

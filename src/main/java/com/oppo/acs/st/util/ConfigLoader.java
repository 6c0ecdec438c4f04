/*
 * Builds the statistics configuration once from the JSON asset acs_st_config.ini and keeps it in a
 * static cache. getDefaultEntity is the entry point: while nothing is cached it calls
 * wrapEntityFromJson, which reads the asset through readConfigJson and readStream. It then walks
 * code, msg, data.strategy and data.metaList into the entity builders, turning comma lists into
 * lists with splitToList. Any read or parse failure yields null, so the cache stays empty and the
 * next call with a context tries again. The synchronized entry point keeps concurrent callers from
 * loading at the same time.
 */
package com.oppo.acs.st.util;

import android.content.Context;

import com.oppo.acs.st.entity.STConfigDataEntity;
import com.oppo.acs.st.entity.STConfigEntity;
import com.oppo.acs.st.entity.STConfigListEntity;
import com.oppo.acs.st.entity.STStrategyEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

	private static final String TAG = "ConfigLoader";

	public static final String TYPE_CODE = "8";

	private static final int BUFFER_SIZE = 1024;

	/** 默认的统计配置实体 */
	private static STConfigEntity defaultEntity;


	/**
	 * Returns the cached entity, loading it first when a context is given and nothing is cached. A
	 * null context never loads and returns whatever is cached, possibly null. A failed load leaves
	 * the cache null, so every later call with a context rereads and reparses the asset until one
	 * succeeds.
	 */
	public static synchronized STConfigEntity getDefaultEntity(Context context) {
		Logger.debug(TAG, "getDefaultSTConfigEntity");
		if (context != null && getCachedEntity() == null) {
			Logger.debug(TAG, "getDefaultSTConfigEntity()=null!set it.");
			defaultEntity = wrapEntityFromJson(context);
		}
		return defaultEntity;

	}
	
	
	/**
	 * Splits on commas with StringTokenizer, which drops empty tokens and keeps spaces: "a,,b"
	 * gives [a, b] and "a, b" gives [a, " b"]. Returns null, not an empty list, when
	 * StatUtils.isEmpty reports the input empty, so the builder field is then null.
	 */
	private static List splitToList(String str) {
		List list = null;
		if (!StatUtils.isEmpty(str)) {
			list = new ArrayList();
			StringTokenizer st = new StringTokenizer(str, ",");
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
		}
		return list;
	}

	/**
	 * Drains the stream into memory in 1024-byte chunks and returns the bytes, or null for a null
	 * stream or any read error. It does not close the stream; readConfigJson does that in its
	 * finally block.
	 */
	private static byte[] readStream(InputStream inStream) {

		if (null != inStream) {
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// 创建一个Buffer字符串
				byte[] buffer = new byte[BUFFER_SIZE];
				// 每次读取的字符串长度，如果为-1，代表全部读取完毕
				int len = 0;
				// 使用一个输入流从buffer里把数据读取出来
				while ((len = inStream.read(buffer)) != -1) {
					// 用输出流往buffer里写入数据，中间参数代表从哪个位置开始读，len代表读取的长度
					outStream.write(buffer, 0, len);
				}
				// 把outStream里的数据写入内存
				return outStream.toByteArray();
			} catch (Exception e) {
				Logger.warn(TAG, "", e);
			}
		}
		return null;
	}

	/**
	 * 默认的统计配置实体
	 */
	private static STConfigEntity getCachedEntity() {
		return defaultEntity;
	}
	
	private static JSONObject readConfigJson(Context context) {
		Logger.debug(TAG, "getSTConfig");
		JSONObject json = null;

		if (null != context) {
			InputStream fileInputStream = null;
			try {
				fileInputStream = context.getAssets()
						.open("acs_st_config.ini");
				// An available() of zero is treated like a missing stream, so an empty asset gives
				// a null result and no parse is attempted.
				if (null != fileInputStream && fileInputStream.available() > 0) {
					Logger.debug(TAG, "fileInputStream=" + fileInputStream.available());
					byte[ ] bytes = readStream(fileInputStream);
					if (null != bytes && bytes.length > 0) {
						Logger.debug(TAG, "bytes=" + bytes.length);
						// The bytes are decoded as UTF-8; malformed JSON throws JSONException,
						// which the catch below logs, leaving json null.
						json = new JSONObject(new String(
								bytes, 0, bytes.length, "UTF-8"));
					}
				} else {
					Logger.debug(TAG, "fileInputStream=null.");
				}
			} catch (Exception e) {
				// A missing asset makes open throw, so this path also returns null.
				Logger.warn(TAG, "", e);
			} finally {
				// Closing is done here, not in readStream, and it runs whether or not reading
				// succeeded.
				if (null != fileInputStream) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						Logger.warn(TAG, "", e);
					}
				}
			}
		} else {
			Logger.warn(TAG, "st config file not exists!!!");
		}
		Logger.debug(TAG, "getSTConfig json=" + ((null == json) ? "null" : json.toString()));
		return json;
	}

	/**
	 * 从配置文件的json生成完整的统计配置实体，包括默认的配置和各个地功能的配置
	 */
	private static STConfigEntity wrapEntityFromJson(Context context) {

		Logger.debug(TAG, "wrapDefaultSTConfigEntityFromJson");
		STConfigEntity stConfigEntity = null;
		
		if (null != context) {
			/* 读取json */
			JSONObject json = readConfigJson(context);

			// A null json, from a missing, empty or unparsable asset, leaves the result null.
			if (null != json) {
				Logger.debug(TAG, "st config read form file=" + json.toString());
				STConfigEntity.Builder builder = new STConfigEntity.Builder();
				try {
					// Every key follows the same rule: it is copied only when present and not JSON
					// null, otherwise the builder keeps its own default. getInt and getLong throw
					// JSONException for values they cannot convert, such as "frequencyTime":
					// "abc", and that aborts the whole build.
					if (json.has("code") && !json.isNull("code")) {
						int code = json.getInt("code");
						Logger.debug(TAG, "code=" + code);
						builder.code = code;
					}
					if (json.has("msg") && !json.isNull("msg")) {
						String msg = json.getString("msg");
						Logger.debug(TAG, "msg=" + msg);
						builder.msg = msg;
					}
					if (json.has("data") && !json.isNull("data")) {
						
						STConfigDataEntity.Builder stConfigDataBuilder = new STConfigDataEntity.Builder();
						
						JSONObject dataObj = json.getJSONObject("data");
						// The strategy entity is built and attached only when the strategy object
						// exists; without it the data builder keeps its default strategy.
						if (dataObj.has("strategy") && !dataObj.isNull("strategy")) {
							
							STStrategyEntity.Builder stStrategyBuilder = new STStrategyEntity.Builder();
							JSONObject strategyObj = dataObj.getJSONObject("strategy");
							if (strategyObj.has("frequencyTime")
									&& !strategyObj.isNull("frequencyTime")) {
								int freqTime = strategyObj.getInt("frequencyTime");
								Logger.debug(TAG, "freqTime="+freqTime);
								stStrategyBuilder.frequencyTime = freqTime;
							}
							if (strategyObj.has("batchNums")
									&& !strategyObj.isNull("batchNums")) {
								int batchNums = strategyObj.getInt("batchNums");
								Logger.debug(TAG, "batchNums="+batchNums);
								stStrategyBuilder.batchNums = batchNums;
							}
							if (strategyObj.has("headKeys")
									&& !strategyObj.isNull("headKeys")) {
								String headKeys = strategyObj.getString("headKeys");
								Logger.debug(TAG, "headKeys="+headKeys);
								// A value such as "a,b" becomes the list [a, b]; an empty string
								// leaves the field null.
								stStrategyBuilder.headKeys = splitToList(headKeys);
							}
							if (strategyObj.has("bodyKeys")
									&& !strategyObj.isNull("bodyKeys")) {
								String bodyKeys = strategyObj.getString("bodyKeys");
								Logger.debug(TAG, "bodyKeys="+bodyKeys);
								stStrategyBuilder.bodyKeys = splitToList(bodyKeys);
							}
							if (strategyObj.has("modifyTime")
									&& !strategyObj.isNull("modifyTime")) {
								long modifyTime = strategyObj.getLong("modifyTime");
								Logger.debug(TAG, "modifyTime="+modifyTime);
								stStrategyBuilder.modifyTime = modifyTime;
							}
							stConfigDataBuilder.strategy = stStrategyBuilder.build();
						}

						if (dataObj.has("metaList") && !dataObj.isNull("metaList")) {
							JSONArray metaListArr = dataObj.getJSONArray("metaList");
							// An empty metaList leaves metaMap unset rather than setting an empty
							// map.
							if (metaListArr.length() > 0) {
								
								Map metaListMap = new HashMap();
								
								// getJSONObject throws JSONException for an element that is not an
								// object, which ends the whole parse instead of skipping that one
								// item.
								for (int index = 0; index < metaListArr.length(); index++) {
									
									JSONObject listObj = metaListArr.getJSONObject(index);
									if (null != listObj) {
										STConfigListEntity.Builder stConfigListBuilder = new STConfigListEntity.Builder();
										// Items lacking dataType all share this same default key,
										// so only the last of them survives in the map.
										String dataType = "";
										if (listObj.has("dataType")
												&& !listObj.isNull("dataType")) {
											dataType = listObj.getString("dataType");
											Logger.debug(TAG, "dataType="+dataType);
											stConfigListBuilder.dataType = dataType;
										}
										if (listObj.has("category")
												&& !listObj.isNull("category")) {
											int category = listObj.getInt("category");
											Logger.debug(TAG, "category="+category);
											stConfigListBuilder.category = category;
										}
										if (listObj.has("eventValue")
												&& !listObj.isNull("eventValue")) {
											int eventValue = listObj.getInt("eventValue");
											Logger.debug(TAG, "eventValue="+eventValue);
											stConfigListBuilder.eventValue = eventValue;
										}
										if (listObj.has("setName")
												&& !listObj.isNull("setName")) {
											String setName = listObj.getString("setName");
											Logger.debug(TAG, "setName="+setName);
											stConfigListBuilder.setName = setName;
										}
										if (listObj.has("url")
												&& !listObj.isNull("url")) {
											String url = listObj.getString("url");
											Logger.debug(TAG, "url="+url);
											stConfigListBuilder.url = url;
										}
										if (listObj.has("eventKeys")
												&& !listObj.isNull("eventKeys")) {
											String eventKeys = listObj.getString("eventKeys");
											Logger.debug(TAG, "eventKeys="+eventKeys);
											stConfigListBuilder.eventKeys = splitToList(eventKeys);
										}
										if (listObj.has("immFlag")
												&& !listObj.isNull("immFlag")) {
											int immFlag = listObj.getInt("immFlag");
											Logger.debug(TAG, "immFlag="+immFlag);
											stConfigListBuilder.immFlag = immFlag;
										}
										if (listObj.has("aggrFlag")
												&& !listObj.isNull("aggrFlag")) {
											int aggrFlag = listObj.getInt("aggrFlag");
											Logger.debug(TAG, "aggrFlag="+aggrFlag);
											stConfigListBuilder.aggrFlag = aggrFlag;
										}
										if (listObj.has("batchNums")
												&& !listObj.isNull("batchNums")) {
											int batchNums = listObj.getInt("batchNums");
											Logger.debug(TAG, "batchNums="+batchNums);
											stConfigListBuilder.batchNums = batchNums;
										}
										if (listObj.has("uploadFlag")
												&& !listObj.isNull("uploadFlag")) {
											int uploadFlag = listObj.getInt("uploadFlag");
											Logger.debug(TAG, "uploadFlag="+uploadFlag);
											stConfigListBuilder.uploadFlag = uploadFlag;
										}
										if (listObj.has("modifyTime")
												&& !listObj.isNull("modifyTime")) {
											long modtime = listObj.getLong("modifyTime");
											Logger.debug(TAG, "modifyTime="+modtime);
											stConfigListBuilder.modifyTime = modtime;
										}
										if (listObj.has("split")
												&& !listObj.isNull("split")) {
											String split = listObj.getString("split");
											Logger.debug(TAG, "split="+split);
											stConfigListBuilder.split = split;
										}
										if (listObj.has("judgePosid") && !listObj.isNull("judgePosid")) {
											String judgePosid = listObj.getString("judgePosid");
											Logger.debug(TAG, "judgePosid="+judgePosid);
											stConfigListBuilder.judgePosid = splitToList(judgePosid);
										}
										// HashMap.put replaces earlier entries, so with two
										// metaList items of the same dataType only the later one
										// is kept.
										metaListMap.put(dataType, stConfigListBuilder.build());
									}
								}
								stConfigDataBuilder.metaMap = metaListMap;
							}
						}
						// data is attached only when the data key was present and not null.
						builder.data = stConfigDataBuilder.build();
					}
					stConfigEntity = builder.build();
				} catch (JSONException e) {
					// A JSONException anywhere above discards everything parsed so far and the
					// method returns null, so one bad field makes getDefaultEntity retry on its
					// next call.
					e.printStackTrace();
				}
			}
		}

		Logger.debug(TAG, "wrapSTConfigEntityFromJson stConfigEntity="
				+ ((null == stConfigEntity) ? "null" : stConfigEntity.toString()));
		return stConfigEntity;
	}
	
	
	
}

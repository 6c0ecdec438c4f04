/*
 * Settings for one dataType, set through Builder and fixed once built; the lists are kept by
 * reference, not copied.
 */
package com.oppo.acs.st.entity;

import java.util.List;

/**
 * 一个dataType的统计配置
 */
public final class STConfigListEntity {

	/**
	 * StatUtils uses this as the key for the pending events, so it has to match the dataType
	 * passed to onEvent.
	 */
	public final String dataType;

	public final int category;

	public final int eventValue;

	public final String setName;

	/**
	 * StatUtils.doReport sends its JSON POST here; a null or empty url means this dataType is
	 * never sent.
	 */
	public final String url;

	/**
	 * The shipped config gives "event" and "time" for the game dataType.
	 */
	public final List<String> eventKeys;

	public final int immFlag;

	public final int aggrFlag;

	public final int batchNums;

	/**
	 * doReport sends this dataType's events only when this is exactly 1; any other value leaves
	 * them waiting.
	 */
	public final int uploadFlag;

	public final long modifyTime;

	public final String split;

	public final List<String> judgePosid;

	private STConfigListEntity(Builder builder) {
		this.dataType = builder.dataType;
		this.category = builder.category;
		this.eventValue = builder.eventValue;
		this.setName = builder.setName;
		this.url = builder.url;
		this.eventKeys = builder.eventKeys;
		this.immFlag = builder.immFlag;
		this.aggrFlag = builder.aggrFlag;
		this.batchNums = builder.batchNums;
		this.uploadFlag = builder.uploadFlag;
		this.modifyTime = builder.modifyTime;
		this.split = builder.split;
		this.judgePosid = builder.judgePosid;
	}

	@Override
	public String toString() {
		return "STConfigListEntity{dataType=" + dataType + ", category=" + category + ", eventValue=" + eventValue
				+ ", setName=" + setName + ", url=" + url + ", eventKeys=" + eventKeys + ", immFlag=" + immFlag
				+ ", aggrFlag=" + aggrFlag + ", batchNums=" + batchNums + ", uploadFlag=" + uploadFlag
				+ ", modifyTime=" + modifyTime + ", split=" + split + ", judgePosid=" + judgePosid + "}";
	}

	public static final class Builder {
		public String dataType;
		public int category;
		public int eventValue;
		public String setName;
		public String url;
		public List<String> eventKeys;
		public int immFlag;
		public int aggrFlag;
		public int batchNums;
		public int uploadFlag;
		public long modifyTime;
		public String split;
		public List<String> judgePosid;

		public STConfigListEntity build() {
			return new STConfigListEntity(this);
		}
	}
}

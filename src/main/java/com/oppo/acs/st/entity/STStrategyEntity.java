/*
 * Upload strategy shared by all dataTypes, fixed once built.
 */
package com.oppo.acs.st.entity;

import java.util.List;

/**
 * 统计上报策略
 */
public final class STStrategyEntity {

	/**
	 * Report interval in seconds. onEvent multiplies it by 1000, so the shipped 3 gives a 3000 ms
	 * timer period; a value of 0 or less starts no timer.
	 */
	public final int frequencyTime;

	public final int batchNums;

	public final List<String> headKeys;

	public final List<String> bodyKeys;

	public final long modifyTime;

	private STStrategyEntity(Builder builder) {
		this.frequencyTime = builder.frequencyTime;
		this.batchNums = builder.batchNums;
		this.headKeys = builder.headKeys;
		this.bodyKeys = builder.bodyKeys;
		this.modifyTime = builder.modifyTime;
	}

	@Override
	public String toString() {
		return "STStrategyEntity{frequencyTime=" + frequencyTime + ", batchNums=" + batchNums
				+ ", headKeys=" + headKeys + ", bodyKeys=" + bodyKeys + ", modifyTime=" + modifyTime + "}";
	}

	public static final class Builder {
		public int frequencyTime;
		public int batchNums;
		public List<String> headKeys;
		public List<String> bodyKeys;
		public long modifyTime;

		public STStrategyEntity build() {
			return new STStrategyEntity(this);
		}
	}
}

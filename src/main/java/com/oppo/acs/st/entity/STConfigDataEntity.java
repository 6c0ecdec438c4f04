/*
 * Immutable holder for the report strategy and the per-dataType configs, filled in through the
 * public fields of Builder.
 */
package com.oppo.acs.st.entity;

import java.util.Map;

/**
 * 统计配置的数据：策略和按dataType存放的各个配置
 */
public final class STConfigDataEntity {

	public final STStrategyEntity strategy;

	public final Map<String, STConfigListEntity> metaMap;

	private STConfigDataEntity(Builder builder) {
		this.strategy = builder.strategy;
		// The builder's map is shared, not copied, so changing that map after build changes this
		// entity too.
		this.metaMap = builder.metaMap;
	}

	@Override
	public String toString() {
		return "STConfigDataEntity{strategy=" + strategy + ", metaMap=" + metaMap + "}";
	}

	public static final class Builder {
		public STStrategyEntity strategy;
		public Map<String, STConfigListEntity> metaMap;

		public STConfigDataEntity build() {
			return new STConfigDataEntity(this);
		}
	}
}

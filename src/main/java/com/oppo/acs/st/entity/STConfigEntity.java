/*
 * Top level of the parsed statistics config: a status code, a message and the data. The shipped
 * asset gives code 0 and msg "ok". Instances are built only through Builder.
 */
package com.oppo.acs.st.entity;

/**
 * 统计配置实体
 */
public final class STConfigEntity {

	public final int code;

	public final String msg;

	public final STConfigDataEntity data;

	private STConfigEntity(Builder builder) {
		this.code = builder.code;
		this.msg = builder.msg;
		this.data = builder.data;
	}

	@Override
	public String toString() {
		return "STConfigEntity{code=" + code + ", msg=" + msg + ", data=" + data + "}";
	}

	public static final class Builder {
		public int code;
		public String msg;
		public STConfigDataEntity data;

		public STConfigEntity build() {
			return new STConfigEntity(this);
		}
	}
}

// Stands in for org.ksoap2.serialization.SoapObject of the ksoap2 SOAP library (not in any registry): only what the client uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个 SOAP 元素: 命名空间, 名称和按顺序排列的属性 (子元素)
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * 添加一个属性 (String, Integer, Long 或 null)
	 */
	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/**
	 * 第 index 个属性的值: 文本元素为 String, 复合或无内容的元素为 SoapObject
	 */
	public Object getProperty(int index) {
		return values.get(index);
	}

	/**
	 * 形如 name{a=1; b=x; }, 无内容的元素为 anyType{}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < names.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}

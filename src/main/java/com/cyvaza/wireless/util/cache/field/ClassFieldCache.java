/*
 * Captures selected instance fields of a wrapped object into a name-to-value map, and can write
 * such a map back into those fields. The list of eligible fields is built once per runtime class
 * name and kept in a static map shared by all caches. The constructor builds that list and then
 * takes the first snapshot. After that, update refreshes the snapshot, isChanged compares the live
 * field values with it, and pushToClass writes stored values back.
 */
package com.cyvaza.wireless.util.cache.field;

import com.cyvaza.wireless.util.cache.field.annotations.CacheClassFieldData;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassFieldCache implements Serializable {

	private static final long serialVersionUID = -185747248456734756L;

	private Object m_runClass;
	private Map<String, Serializable> m_data;
	/**
	 * Keyed by runtime class name, so every cache wrapping an instance of the same class reuses
	 * one field list.
	 */
	private static Map<String, List<Field>> m_classFieldData = new HashMap<String, List<Field>>();

	public ClassFieldCache(Object runClass) {
		this.m_runClass = runClass;
		m_data = new HashMap<String, Serializable>();
		initClassField();
		update();
	}

	private void initClassField() {

		String className = m_runClass.getClass().getName();

		// The check is repeated inside the lock so the lock is taken only while a class has not
		// yet been listed.
		if (!m_classFieldData.containsKey(className)) {
			synchronized (m_classFieldData) {
				if (!m_classFieldData.containsKey(className)) {
					m_classFieldData.put(className, getClassFieldList());
				}
			}
		}
	}

	private List<Field> getClassFieldList() {
		List<Field> cacheFields = new ArrayList<Field>();

		// Without a class-level annotation every eligible field is cached; a class annotation with
		// cacheAllField false makes fields opt-in.
		boolean cacheAll = true;

		CacheClassFieldData annotation = m_runClass.getClass().getAnnotation(
				CacheClassFieldData.class);

		if (annotation != null) {
			cacheAll = annotation.cacheAllField();
		}

		// Only fields declared by the class itself are seen, not inherited ones.
		Field[] declaredFields = m_runClass.getClass().getDeclaredFields();

		if (declaredFields != null) {
			for (Field f : declaredFields) {
				Class<?> fieldType = f.getType();

				if (fieldType.equals(ClassFieldCache.class)
						|| f.isSynthetic()) { // 排除内部类和匿名类
					continue;
				}

				int modifier = f.getModifiers();

				if (Modifier.isInterface(modifier)
						|| Modifier.isStatic(modifier)) {// 排除接口和静态类型
					continue;
				}

				annotation = f.getAnnotation(CacheClassFieldData.class);

				// Cases: no annotations gives kept; class opt-in and field unannotated gives
				// skipped; field annotated with cacheTheField false gives skipped in either mode.
				if (cacheAll || annotation != null) {
					if (annotation == null || annotation.cacheTheField()) {
					} else {
						continue;
					}
				} else {
					continue;
				}

				// Primitive fields are accepted because Field.get boxes them into wrapper types,
				// which are Serializable.
				if (fieldType.isPrimitive()) {
					f.setAccessible(true);
					cacheFields.add(f);
				} else if (Serializable.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					cacheFields.add(f);
				}
			}
		}
		return cacheFields;
	}

	public void update() {
		List<Field> fieldList = m_classFieldData.get(m_runClass.getClass()
				.getName());
		if (fieldList == null || fieldList.size() < 1) {
			return;
		}
		for (Field f : fieldList) {
			Serializable s;
			try {
				// A value that cannot be read is treated like null.
				s = (Serializable) f.get(m_runClass);
			} catch (Exception e) {
				s = null;
			}
			// Null values are removed rather than stored, so the map only ever holds non-null
			// values.
			if (s != null) {
				m_data.put(f.getName(), s);
			} else {
				m_data.remove(f.getName());
			}
		}
	}

	public Map<String, Serializable> getDataMap() {
		return m_data;
	}

	public boolean isChanged() {
		List<Field> fieldList = m_classFieldData.get(m_runClass.getClass()
				.getName());
		if (fieldList == null || fieldList.size() < 1) {
			return false;
		}
		for (Field f : fieldList) {
			Serializable sNew;
			try {
				sNew = (Serializable) f.get(m_runClass);
			} catch (Exception e) {
				sNew = null;
			}
			Serializable sOld = m_data.get(f.getName());
			// A null on exactly one side counts as a change; null on both sides counts as
			// unchanged.
			if (sNew == null || sOld == null) {
				if (sNew == null && sOld == null) {
					continue;
				} else {
					return true;
				}
			}
			if (!sNew.equals(sOld))
				return true;
		}
		return false;
	}

	/**
	 * A Map argument replaces the snapshot map itself, without copying, and its values are then
	 * written into the fields.
	 */
	public void pushToClass(Object map) {
		if (map == null || !(map instanceof Map))
			return;
		Map<String, Serializable> dataMap = null;
		try {
			// This cast is unchecked, so entry types are not verified here.
			dataMap = (Map<String, Serializable>) map;
		} catch (Exception e) {
			dataMap = null;
		}
		if (dataMap != null) {
			m_data = dataMap;
			pushToClass();
		}
	}

	public void pushToClass() {
		List<Field> fieldList = m_classFieldData.get(m_runClass.getClass()
				.getName());
		if (fieldList == null || fieldList.size() < 1)
			return;
		for (Field f : fieldList) {
			// A field with no entry is set to null; a failed set, such as null into a primitive
			// field, is ignored so the remaining fields are still written.
			Serializable s = m_data.get(f.getName());
			try {
				f.set(m_runClass, s);
			} catch (Exception e) {

			}
		}
	}
}

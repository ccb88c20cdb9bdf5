/*
 * Implements HttpSession on top of one static map from session key to attribute map. Each
 * WsSession object made for the same key shares that attribute map, so attributes set in one
 * request are seen by later requests with the same id. Creation time, isNew and the inactive
 * interval belong to the object, not to the stored session.
 */
package com.garbefen.session;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * 按会话id共享属性的会话：每个请求都新建WsSession，同一id的属性存放在同一个存储中。
 * 存储键去掉id中第一个"."及其后的节点后缀，容器分配的id与其cookie中带节点后缀的id对应同一会话。
 */
public class WsSession implements HttpSession {
	/**
	 * Shared by every instance. Entries leave it only through invalidate or changeId.
	 */
	private static final Map<String, Map<String, Object>> store = new ConcurrentHashMap<String, Map<String, Object>>();

	private String id;
	private String key;
	private Map<String, Object> attributes;
	private boolean isNew;
	/**
	 * This object's construction time, so it changes with each new WsSession, even for an existing
	 * session.
	 */
	private long creationTime = System.currentTimeMillis();
	/**
	 * Stored and returned only; nothing here expires the session.
	 */
	private int maxInactiveInterval = -1;

	public WsSession(String id) {
		this.id = id;
		// Example: "ABC123.node1" gives key "ABC123"; an id with no dot is used whole.
		this.key = id.indexOf('.') < 0 ? id : id.substring(0, id.indexOf('.'));
		Map<String, Object> created = new ConcurrentHashMap<String, Object>();
		// putIfAbsent is atomic, so two requests arriving together with the same key still share
		// one map. Only the one that inserted its map sees null and reports isNew.
		attributes = store.putIfAbsent(key, created);
		isNew = attributes == null;
		if (isNew)
			attributes = created;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return id;
	}

	public long getLastAccessedTime() {
		return creationTime;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@SuppressWarnings("deprecation")
	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the name, since ConcurrentHashMap does not accept null values.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	/**
	 * 会话换为新id：属性移到新id下，旧id不再对应此会话
	 */
	public void changeId(String id) {
		// The same attribute map is re-registered under the new key, replacing any map already
		// stored there. WsSession objects still holding the old id keep the map but are no longer
		// reachable by that id.
		store.remove(key);
		this.id = id;
		this.key = id.indexOf('.') < 0 ? id : id.substring(0, id.indexOf('.'));
		store.put(key, attributes);
	}

	public void invalidate() {
		// The map is cleared before removal, so other WsSession objects already holding it see it
		// empty too.
		attributes.clear();
		store.remove(key);
	}

	public boolean isNew() {
		return isNew;
	}
}

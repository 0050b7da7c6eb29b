/*
 * Contract for Region data: children of a parent, an array for one region id, remote items as a
 * Response, lookup by id and insert.
 */
package com.mellatra.core.service;

import com.mellatra.core.domain.Region;
import com.mellatra.core.protocol.Response;

import java.util.List;

public interface RegionService {
	public List<Region> getItems(Long parentid);

	public List<Region> getArray(Long regionid);

	public Response getRemoteItems(Long id, Long parentid);

	public Region get(Long id);

	public Region insert(Region bean);
}

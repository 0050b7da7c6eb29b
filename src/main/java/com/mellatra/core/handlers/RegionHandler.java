/*
 * Callback type whose subclasses receive a list of Region objects through onReceive.
 */
package com.mellatra.core.handlers;

import com.mellatra.core.domain.Region;

import java.util.List;

public abstract class RegionHandler {
    public abstract void onReceive(List<Region> region);
}

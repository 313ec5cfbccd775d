/*
 * Stand-in for the device's native Vulkan query, which no Java API reaches: it reports no vendor,
 * so ZenraVex's GPU probe goes on to its next sources.
 */
package com.zenravex.core;

class NativeGpuInfo {
	static String getVulkanGpuVendor() {
		return null;
	}
}

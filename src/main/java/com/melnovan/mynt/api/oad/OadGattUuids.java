package com.melnovan.mynt.api.oad;

import com.melnovan.bluetooth.le.BleUuids;

import java.util.UUID;

/**
 * UUID constants for the OAD and connection-control endpoints.
 */
public class OadGattUuids extends BleUuids
{
	// Service and characteristics
	
	public static final UUID OAD_LEGACY_SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
	
	public static final UUID OAD_SERVICE = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
	public static final UUID OAD_IDENTIFY_CHARACTERISTIC = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
	/**
	 * UUID.fromString accepts the upper-case digit, but toString always yields lower case, and
	 * that is the form string comparisons see.
	 */
	public static final UUID OAD_BLOCK_CHARACTERISTIC = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651");
	
	public static final UUID CONN_CONTROL_SERVICE = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
	public static final UUID CONN_CONTROL_CHARACTERISTIC = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
	
	/* Descriptors */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/*
	 * The names the ES (SPOTA) update path reads: one service and five characteristics. 0xFEF5 is
	 * the SPOTA service, and the other five UUIDs are its status, memory device, GPIO map, patch
	 * length and patch data characteristics.
	 */
	public static final UUID SERVICE_UUID = OAD_LEGACY_SERVICE;
	public static final UUID CONTROL_UUID = OAD_SERVICE;
	public static final UUID MEM_DEV_UUID = OAD_IDENTIFY_CHARACTERISTIC;
	public static final UUID GPIO_MAP_UUID = OAD_BLOCK_CHARACTERISTIC;
	public static final UUID PATCH_LENGTH_UUID = CONN_CONTROL_SERVICE;
	public static final UUID BLOCK_UUID = CONN_CONTROL_CHARACTERISTIC;
	public static final UUID SPOTA_SERVICE_UUID = SERVICE_UUID;
	public static final UUID SPOTA_CONTROL_UUID = CONTROL_UUID;
	public static final UUID SPOTA_MEM_DEV_UUID = MEM_DEV_UUID;
	public static final UUID SPOTA_GPIO_MAP_UUID = GPIO_MAP_UUID;
	public static final UUID SPOTA_PATCH_LENGTH_UUID = PATCH_LENGTH_UUID;
	public static final UUID SPOTA_BLOCK_UUID = BLOCK_UUID;
	public static final UUID SPOTA_DESCRIPTOR_UUID = CLIENT_CHARACTERISTIC_CONFIG;
	
}

package com.draritia.conductor2022.models;

/**
 * Answer type of IFCMApi.send. Only named as a type: the app sends no pushes of its own.
 */
public class FCMResponse {
}

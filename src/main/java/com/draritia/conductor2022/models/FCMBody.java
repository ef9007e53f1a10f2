package com.draritia.conductor2022.models;

/**
 * Body type of IFCMApi.send. Only named as a type: the app sends no pushes of its own.
 */
public class FCMBody {
}

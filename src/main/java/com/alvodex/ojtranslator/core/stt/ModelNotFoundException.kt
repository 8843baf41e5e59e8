/*
 * Thrown when a speech model file is missing from the app assets.
 */
package com.alvodex.ojtranslator.core.stt

class ModelNotFoundException(message: String) : Exception(message)

/*
 * Empty abstract base for repositories; it declares no members or state.
 */
package com.veltaza.feedc.base

abstract class BaseRepository

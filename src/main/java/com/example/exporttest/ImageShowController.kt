/*
 * Declares an empty controller type with no fields or handlers, so it adds no behaviour.
 */
package com.example.exporttest

class ImageShowController {
}

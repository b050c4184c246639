/*
 * One request listed on a pairing code; nothing reads its members yet.
 */
package vn.galbenex.manager.local

class PairRequest

// Stand-in for the Flutter engine's reply type that a method call handler is given.
package channel

/**
 * Declares nothing, unlike Flutter's MethodChannel.Result, which has success, error and
 * notImplemented.
 */
interface ResultBase

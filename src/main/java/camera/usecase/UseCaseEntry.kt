package camera.usecase

/** A use case of a session and the stream spec it asks for. */
class UseCaseEntry(val name: String, val spec: StreamSpec) {
    /** The stream use case (CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_*) of the stream. */
    class StreamSpec(val streamUseCase: Long)
}

package app.processing

/** A step of the still-capture pipeline; the steps' calls are made on their own types. */
interface ProcessingStep

package sdk.core.data.conversion.mapper

/** Turns one collected object into the record that is stored and sent. */
interface RecordConverter {
  fun toRecord(input: Any): Any
}

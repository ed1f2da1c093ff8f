def processData(message) {
    message.setBody("from the collection")
    return message
}

function onLoad() {
  var frame = document.getElementById('va-fra');
  if (frame) frame.focus();
}

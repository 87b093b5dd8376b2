{
  "resourceId": "editor_${model.key?json_string}",
  "stencil": {"id": "XForm"},
  "bounds": {"upperLeft": {"x": 0, "y": 0}, "lowerRight": {"x": 1500, "y": 1500}},
  "properties": {"id": "${model.key?json_string}"},
  "childShapes": [
    {
      "resourceId": "panel1",
      "stencil": {"id": "SlotPanel"},
      "bounds": {"upperLeft": {"x": 50, "y": 50}, "lowerRight": {"x": 1050, "y": 960}},
      "properties": {"id": "panel1"},
      "childShapes": [],
      "outgoing": []
    }
  ]
}
